package com.bratebex.applock.lock.storage;

import android.content.Context;

import com.bratebex.applock.lock.core.bean.ViolationRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ViolationStoreTest {

    @Test
    public void insertedRecordsComeBackByIdAndUnknownIdGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        long first = ViolationStore.insert(context, 1000L, "com.example.a", "/sdcard/lock/cache/a");
        // a quote in a value is data, not SQL
        long second = ViolationStore.insert(context, 2000L, "com.example.b'", "/sdcard/lock/cache/b");

        ViolationRecord record = ViolationStore.query(context, second);
        assertEquals(second, record.id);
        assertEquals(2000L, record.time);
        assertEquals("com.example.b'", record.packageName);
        assertEquals("/sdcard/lock/cache/b", record.path);
        assertEquals("com.example.a", ViolationStore.query(context, first).packageName);
        assertNull(ViolationStore.query(context, second + 1));
    }
}
