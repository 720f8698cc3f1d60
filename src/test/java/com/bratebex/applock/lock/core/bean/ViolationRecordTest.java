/*
 * Checks the parcel layout of ViolationRecord by reading the raw fields back in order, then checks
 * that readFrom decodes the same bytes.
 */
package com.bratebex.applock.lock.core.bean;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViolationRecordTest {

    @Test
    public void writesIdTimePackageThenPathAndReadsThemBack() {
        ViolationRecord record = new ViolationRecord();
        record.id = 3;
        record.time = 1234L;
        record.packageName = "com.example.a";
        record.path = "/p";
        Parcel parcel = Parcel.obtain();
        record.writeTo(parcel);
        // Rewound so the reads start at the first field writeTo wrote.
        parcel.setDataPosition(0);
        assertEquals(3L, parcel.readLong());
        assertEquals(1234L, parcel.readLong());
        assertEquals("com.example.a", parcel.readString());
        assertEquals("/p", parcel.readString());

        // Rewound again because the manual reads moved the position to the end.
        parcel.setDataPosition(0);
        ViolationRecord read = ViolationRecord.readFrom(parcel);
        assertEquals(1234L, read.time);
        assertEquals("/p", read.path);
    }
}
