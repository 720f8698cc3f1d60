package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViolationDetailsFragmentTest {

    private Activity open(String packageName, String path) {
        ViolationRecord record = new ViolationRecord();
        record.id = 7;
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
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.mail";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        // as a device does, no picture from a file that is not one
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        java.io.File empty = java.io.File.createTempFile("photo", ".jpg");

        Activity activity = open("com.example.mail", empty.getPath());

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
        assertEquals("Time: " + time, text(activity, R.id.time));
        assertEquals("App: Mail", text(activity, R.id.app_name));
        ImageView photo = (ImageView) activity.findViewById(R.id.photo);
        assertEquals(R.drawable.violation_photo_placeholder,
                shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void unknownPackageShowsItsName() {
        assertEquals("App: com.example.gone", text(open("com.example.gone", null), R.id.app_name));
    }
}
