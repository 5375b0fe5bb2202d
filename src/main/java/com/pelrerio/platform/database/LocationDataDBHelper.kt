package com.pelrerio.platform.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import timber.log.Timber

/**
 * 운동 중 기록한 위치 JSON을 exerciseNo별로 보관하는 SQLite 저장소
 * (업로드가 끝나면 exerciseNo 단위로 삭제된다)
 */
class LocationDataDBHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "exercise_no TEXT NOT NULL, location_json TEXT NOT NULL, created_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    fun saveLocationData(exerciseNo: String, locationJson: String): Boolean = try {
        val values = ContentValues().apply {
            put("exercise_no", exerciseNo)
            put("location_json", locationJson)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insert(TABLE, null, values) != -1L
    } catch (e: Exception) {
        Timber.tag("[Location]").d("위치 데이터 저장 실패: ${e.message}")
        false
    }

    /** 저장된 순서대로 exerciseNo 목록 */
    fun getAllExerciseNumbers(): List<String> =
        readableDatabase.rawQuery("SELECT exercise_no FROM $TABLE GROUP BY exercise_no ORDER BY MIN(id)", null).use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }

    /** exerciseNo의 행들 (id, exercise_no, location_json, created_at), 저장 순서대로 */
    fun getLocationData(exerciseNo: String): List<Map<String, Any>> =
        readableDatabase.query(TABLE, null, "exercise_no = ?", arrayOf(exerciseNo), null, null, "id").use { c ->
            List(c.count) {
                c.moveToNext()
                mapOf(
                    "id" to c.getLong(c.getColumnIndexOrThrow("id")),
                    "exercise_no" to c.getString(c.getColumnIndexOrThrow("exercise_no")),
                    "location_json" to c.getString(c.getColumnIndexOrThrow("location_json")),
                    "created_at" to c.getLong(c.getColumnIndexOrThrow("created_at"))
                )
            }
        }

    fun deleteLocationData(exerciseNo: String): Boolean = try {
        writableDatabase.delete(TABLE, "exercise_no = ?", arrayOf(exerciseNo))
        true
    } catch (e: Exception) {
        Timber.tag("[Location]").d("위치 데이터 삭제 실패: ${e.message}")
        false
    }

    companion object {
        private const val DATABASE_NAME = "location_data.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "location_data"

        @Volatile
        private var instance: LocationDataDBHelper? = null

        fun getInstance(context: Context): LocationDataDBHelper =
            instance ?: synchronized(this) {
                instance ?: LocationDataDBHelper(context.applicationContext).also { instance = it }
            }
    }
}
