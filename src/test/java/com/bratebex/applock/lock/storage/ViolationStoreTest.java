/*
 * Round-trips a record through ViolationStore by the id that insert returns, with a quote in the
 * package name, and expects null for an id past the last insert.
 */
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
    public void insertedRecordComesBackByIdAndUnknownIdGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        ViolationStore.insert(context, 1000L, "com.example.a", "/a");
        // a quote in a value is data, not SQL
        long id = ViolationStore.insert(context, 2000L, "com.example.b'", "/b");

        ViolationRecord record = ViolationStore.query(context, id);
        // Every field must come back as inserted, the quote in the package name included.
        assertEquals(id, record.id);
        assertEquals(2000L, record.time);
        assertEquals("com.example.b'", record.packageName);
        assertEquals("/b", record.path);
        // The test expects null for the id after the last insert.
        assertNull(ViolationStore.query(context, id + 1));
    }
}
