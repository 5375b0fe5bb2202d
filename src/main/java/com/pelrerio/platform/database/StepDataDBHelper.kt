package com.pelrerio.platform.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 걸음수 센서로 센 하루 걸음수를 날짜(yyyy-MM-dd, 서울 기준)별로 보관하는 SQLite 저장소
 */
class StepDataDBHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (date TEXT PRIMARY KEY, steps INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    fun getTodayDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }
        .format(Date())

    /** 그 날의 걸음수를 덮어쓴다 */
    fun saveStepData(date: String, steps: Int) {
        val values = ContentValues().apply {
            put("date", date)
            put("steps", steps)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getStepsByDate(date: String): Int =
        readableDatabase.query(TABLE, arrayOf("steps"), "date = ?", arrayOf(date), null, null, null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    /** startDate부터 endDate까지(양 끝 포함) 기록이 있는 날의 {date, steps}, 날짜순 */
    fun getStepsByDateRange(startDate: String, endDate: String): List<Map<String, Any>> =
        readableDatabase.query(
            TABLE, arrayOf("date", "steps"), "date BETWEEN ? AND ?", arrayOf(startDate, endDate), null, null, "date"
        ).use { c ->
            List(c.count) { c.moveToNext(); mapOf("date" to c.getString(0), "steps" to c.getInt(1)) }
        }

    companion object {
        private const val DATABASE_NAME = "step_data.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "step_data"

        @Volatile
        private var instance: StepDataDBHelper? = null

        fun getInstance(context: Context): StepDataDBHelper =
            instance ?: synchronized(this) {
                instance ?: StepDataDBHelper(context.applicationContext).also { instance = it }
            }
    }
}
