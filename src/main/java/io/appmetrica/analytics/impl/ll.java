/*
 * Supplies the helper's writable database on request, turning any open failure into null; the
 * release method does nothing.
 */
package io.appmetrica.analytics.impl;

import android.database.sqlite.SQLiteDatabase;

public final class ll implements j6 {

    public final I6 a;

    public ll(I6 dbHelper) {
        this.a = dbHelper;
    }

    @Override // io.appmetrica.analytics.impl.j6
    public final SQLiteDatabase a() {
        try {
            return this.a.getWritableDatabase();
        } catch (Throwable unused) {
            // Any Throwable, errors included, becomes null here, so callers must test for null
            // rather than catch.
            return null;
        }
    }

    @Override // io.appmetrica.analytics.impl.j6
    public final void a(SQLiteDatabase database) {
        // Nothing to release.
    }
}
