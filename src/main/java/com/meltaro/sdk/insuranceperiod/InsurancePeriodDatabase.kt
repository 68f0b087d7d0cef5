/*
 * Queues closed insurance periods in a local SQLite table, keyed by fm_period_id, until they are
 * sent. insert adds one row per period and getAll reads them back, oldest first. delete removes
 * the accepted ones and clear empties the table.
 */
package com.meltaro.sdk.insuranceperiod

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The closed insurance periods that the SDK service has not accepted yet.
 */
internal class InsurancePeriodDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, 1) {

    companion object {
        private const val DATABASE_NAME = "meltaro_insurance_periods.db"
        private const val TABLE = "insurance_periods"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (fm_period_id TEXT PRIMARY KEY, login_token TEXT NOT NULL, " +
                "driver_id TEXT NOT NULL, period INTEGER NOT NULL, start_ts INTEGER NOT NULL, " +
                "end_ts INTEGER NOT NULL, tracking_id TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insert(info: InsurancePeriodInfo) {
        // Uses insert rather than insertOrThrow, so a duplicate fm_period_id raises no exception;
        // the call returns -1 and the existing row stays.
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("fm_period_id", info.fmPeriodId)
            put("login_token", info.loginToken)
            put("driver_id", info.driverId)
            put("period", info.insurancePeriod)
            put("start_ts", info.tripStartTimestamp)
            put("end_ts", info.tripEndTimestamp)
            put("tracking_id", info.trackingId)
        })
    }

    /**
     * Sorted by start_ts ascending; an empty table gives an empty list.
     */
    fun getAll(): List<InsurancePeriodInfo> =
        readableDatabase.query(TABLE, null, null, null, null, null, "start_ts").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                InsurancePeriodInfo(
                    loginToken = it.getString(it.getColumnIndexOrThrow("login_token")),
                    driverId = it.getString(it.getColumnIndexOrThrow("driver_id")),
                    insurancePeriod = it.getInt(it.getColumnIndexOrThrow("period")),
                    tripStartTimestamp = it.getLong(it.getColumnIndexOrThrow("start_ts")),
                    tripEndTimestamp = it.getLong(it.getColumnIndexOrThrow("end_ts")),
                    trackingId = it.getString(it.getColumnIndexOrThrow("tracking_id")),
                    fmPeriodId = it.getString(it.getColumnIndexOrThrow("fm_period_id"))
                )
            }.toList()
        }

    fun delete(periods: List<InsurancePeriodInfo>) {
        // One delete per period by fm_period_id; an id with no row deletes nothing.
        periods.forEach { writableDatabase.delete(TABLE, "fm_period_id = ?", arrayOf(it.fmPeriodId)) }
    }

    fun clear() {
        writableDatabase.delete(TABLE, null, null)
    }
}
