/*
 * Room data access for the TEMPLATES table. Inserts are suspend calls that overwrite any row with
 * the same primary key, lookup by id yields null when absent, deletes match rows by entity key,
 * and all rows are exposed as a paged data source factory.
 */
package com.renreria.mate.templates.persistence.data

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TemplateDao {
    /**
     * REPLACE means re-saving an existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(templateEntity: TemplateEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplates(templateEntities: List<TemplateEntity>)

    @Query("SELECT * FROM TEMPLATES WHERE id = :id")
    suspend fun getTemplate(id: String): TemplateEntity?

    @Delete
    suspend fun deleteTemplate(templateEntity: TemplateEntity)

    @Delete
    suspend fun deleteTemplates(templateEntities: List<TemplateEntity>)

    @Query("SELECT * FROM TEMPLATES")
    fun getAllTemplates(): DataSource.Factory<Int, TemplateEntity>
}
