/*
 * Tests the screen that shows a single violation record. A ViolationRecord is written into a
 * Parcel, and its marshalled bytes are passed as "extra_data" to SmartFragmentActivity hosting
 * ViolationDetailsFragment. The test then reads the shown time, app name and photo back from the
 * views.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.core.bean.ViolationRecord;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViolationDetailsFragmentTest {

    /**
     * The time is fixed while the package and photo path vary per test. The path may be null. The
     * intent carries only the bytes that writeTo produced.
     */
    private Activity open(String packageName, String path) {
        ViolationRecord record = new ViolationRecord();
        record.time = 1700000000000L;
        record.packageName = packageName;
        record.path = path;
        Parcel parcel = Parcel.obtain();
        record.writeTo(parcel);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", ViolationDetailsFragment.class.getName())
                .putExtra("extra_data", parcel.marshall());
        return Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTimeAppNameAndPlaceholderForUndecodablePhoto() throws Exception {
        // as on a device, a file that is no picture decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The temp file is empty, so decoding it fails. The package is this app's own, so its
        // label "App Lock" is shown.
        Activity activity = open("com.bratebex.applock", File.createTempFile("photo", ".jpg").getPath());

        // The expected text is formatted with the same pattern in the default zone and locale, so
        // the check does not depend on where the test runs.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
        assertEquals("Time: " + time, text(activity, R.id.time));
        assertEquals("App: App Lock", text(activity, R.id.app_name));
        ImageView photo = (ImageView) activity.findViewById(R.id.photo);
        // The shown bitmap must have been created from the placeholder drawable resource, which
        // Robolectric records on the bitmap's shadow.
        assertEquals(R.drawable.violation_photo_placeholder,
                shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void unknownPackageShowsItsName() {
        // A package that is not installed has no label, so its raw name is shown. A null photo
        // path must not stop the screen from opening.
        assertEquals("App: com.example.gone", text(open("com.example.gone", null), R.id.app_name));
    }
}
