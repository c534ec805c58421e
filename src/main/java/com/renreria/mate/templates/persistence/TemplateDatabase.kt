/*
 * Defines the Room database for template rows and gives out one shared instance per process
 * through getDatabase. Callers take the DAO from that instance, and insertBasicTemplates writes
 * the importer's basic templates in the background.
 */
package com.renreria.mate.templates.persistence

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.renreria.mate.templates.importer.BasicTemplatesImporter
import com.renreria.mate.templates.persistence.data.TemplateDao
import com.renreria.mate.templates.persistence.data.TemplateEntity
import com.renreria.mate.templates.persistence.data.TemplateTypeConverter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val DATABASE_VERSION = 1

@Database(
    version = DATABASE_VERSION,
    entities = [TemplateEntity::class]
)
@TypeConverters(TemplateTypeConverter::class)
abstract class TemplateDatabase : RoomDatabase() {

    abstract fun templateDao(): TemplateDao

    /**
     * Runs on the IO dispatcher in GlobalScope, so the insert is not tied to the caller's
     * lifecycle; the returned Job is the only handle to wait for or cancel it.
     */
    fun insertBasicTemplates(context: Context) = GlobalScope.launch(Dispatchers.IO) {
        templateDao().insertTemplates(BasicTemplatesImporter.getBasicTemplates(context))
    }

    companion object {
        private const val DATABASE_NAME = "TEMPLATE_DATABASE"

        /**
         * Volatile makes a finished assignment visible to threads taking the unlocked fast path
         * below.
         */
        @Volatile
        private var INSTANCE: TemplateDatabase? = null

        fun getDatabase(context: Context): TemplateDatabase {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                // Rechecked under the lock because two threads can both miss the fast path;
                // without this the second would build another database.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TemplateDatabase::class.java,
                    DATABASE_NAME
                ).build()
                INSTANCE = instance
                return instance
            }
        }

    }

}
