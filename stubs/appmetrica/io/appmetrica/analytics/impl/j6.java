// Stand-in for an internal AppMetrica SDK interface (the SDK can't be had here): hands out its database.
package io.appmetrica.analytics.impl;

import android.database.sqlite.SQLiteDatabase;

public interface j6 {

    SQLiteDatabase a();

    void a(SQLiteDatabase database);
}
