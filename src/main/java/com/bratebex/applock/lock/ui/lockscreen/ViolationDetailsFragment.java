/*
 * Shows one failed-unlock record. It unmarshals the record from the extra_data bytes in the host
 * activity's intent, then fills in the capture time, the app's label and the photo. The label
 * falls back to the package name when the app can't be found, and the photo falls back to a
 * placeholder when the file can't be decoded. viewCreated is set once the view is built and
 * cleared when it is destroyed, as BaseFragment expects of subclasses.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.core.bean.ViolationRecord;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.main.ui.widget.ActionBar;
import com.bratebex.applock.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one intruder record: extra_data holds its bytes as ViolationRecord.writeTo wrote them
 * (LockFragment sends it after the next right unlock).
 */
public class ViolationDetailsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_violation_details, container, false);
        Context context = getActivity();

        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        byte[] data = getActivity().getIntent().getByteArrayExtra("extra_data");
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // unmarshall leaves the position at the end of the data; rewinding to 0 lets readFrom read
        // the fields from the start, in writeTo's order.
        parcel.setDataPosition(0);
        ViolationRecord record = ViolationRecord.readFrom(parcel);
        parcel.recycle();

        // record.time is treated as epoch milliseconds and formatted in the default time zone as
        // year-month-day and 24-hour time.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.time));
        ((TextView) view.findViewById(R.id.time)).setText(getString(R.string.violation_details_time, time));

        // The package name stands in for the name of an app that is no longer installed.
        String appName = record.packageName;
        ApplicationInfo info = CommonUtils.getAppInfo(context, record.packageName);
        if (info != null) {
            appName = info.loadLabel(context.getPackageManager()).toString();
        }
        ((TextView) view.findViewById(R.id.app_name)).setText(getString(R.string.violation_details_app, appName));

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // decodeFile gives null when the file is missing or is not an image, for instance when no
        // picture was written to that path.
        Bitmap bitmap = BitmapFactory.decodeFile(record.path);
        if (bitmap != null) {
            photo.setImageBitmap(bitmap);
        } else {
            photo.setImageResource(R.drawable.violation_photo_placeholder);
        }

        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }
}
