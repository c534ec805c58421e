/*
 * Copies notes from the old SQL store into the cloud manager and turns their tags into groups.
 * startDatabaseMigration loads the entities, and migrateNotes converts each one not yet migrated
 * into a Note while collecting its tags. Each Note gets a fixed page size and a remapped
 * orientation, and for non-discovery notes its strokes are turned 180 degrees. The three LiveData
 * flags report each stage. MigrationActivity observes them and calls startTagsToGroupMigration,
 * which builds one group per collected tag, so tags and tagNotesMap must be filled first.
 */
package com.renreria.mate.migration

import android.app.Application
import android.content.Context
import android.graphics.Matrix

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.renreria.cloud.manager.CloudManager
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.cloud.manager.GroupsManager
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.MateModelProvider
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.migration.persistence.DatabaseTransactionListener
import com.renreria.mate.migration.persistence.MBNoteEntity
import com.renreria.mate.migration.persistence.SQLPersistenceManager
import com.renreria.mate.model.StrokeSerializer
import com.renreria.mate.persistence.PathResolver
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.FileUtils

import java.io.FileInputStream

private const val ROTATION_DEGREE = 180f

class MigrationViewModel(app: Application) : AndroidViewModel(app) {

    private val context: Context = app.applicationContext
    private val cloudManager: CloudManager = RenreriaCloud.getCloudManager(context, MateConfiguration.cloudConfig)
    private val groupsManager: GroupsManager = cloudManager.groupsManager
    private val appPreferences: AppPreferences = Preferences.getAppPreferences(context)
    private val accountPreferences: InkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
    internal val sqlDatabaseManager: SQLPersistenceManager = SQLPersistenceManager.getInstance(context)
    private val pathResolver: PathResolver = PathResolver.getInstance(context)
    private val strokeSerializer = StrokeSerializer()

    /**
     * Distinct tag names across the notes converted by this ViewModel; startTagsToGroupMigration
     * creates one group per entry.
     */
    private val tags = mutableSetOf<String>()
    /**
     * Maps each tag to note identifiers, e.g. note A tagged x,y and note B tagged x give x=[A,B],
     * y=[A]; every tag in tags has an entry here.
     */
    private val tagNotesMap = mutableMapOf<String, ArrayList<String>>()

    val notesMigrationFinished = MutableLiveData(false)
    val tagsToGroupMigrationFinished = MutableLiveData(false)
    val dataMigrationFinished = MutableLiveData(false)

    /**
     * Runs at construction, so the provider is set before any note is added through the cloud
     * manager.
     */
    init {
        cloudManager.setModelProvider(MateModelProvider())
    }

    /**
     * When loading fails or returns null nothing else happens and notesMigrationFinished stays
     * false.
     */
    fun startDatabaseMigration() {
        sqlDatabaseManager.loadNotes(object : DatabaseTransactionListener<MutableList<MBNoteEntity>> {
            override fun onTransactionCompleted(response: MutableList<MBNoteEntity>?, completedSuccessfully: Boolean) {
                if (completedSuccessfully && response != null) {
                    migrateNotes(response)
                }
            }
        })
    }

    /**
     * Runs synchronously and sets the flag with setValue, so it must be called on the main thread;
     * with no tags it creates nothing and still reports finished.
     */
    fun startTagsToGroupMigration() {
        tags.forEach { tag ->
            groupsManager.createGroup(tag).let { group ->
                tagNotesMap[tag]?.run { group.addDocumentIds(this) }
                groupsManager.saveGroup(group)
            }
        }
        tagsToGroupMigrationFinished.value = true
    }

    /**
     * The preference flag is written before observers learn that the migration finished.
     */
    fun finishMigration() {
        appPreferences.isBravetecContentMigrationCompleted = true
        dataMigrationFinished.dispatchValue(true)
    }

    /**
     * Entities already flagged isMigrated are skipped, so a rerun does not add them again.
     */
    private fun migrateNotes(entityNotes: MutableList<MBNoteEntity>) {
        entityNotes.forEach { entityNote ->
            if (!entityNote.isMigrated) {
                val note = createNote(entityNote)
                // Tags are recorded before the add completes, so a note whose add fails is still
                // listed under its tags.
                collectTagsFromNote(note, entityNote.tagsList)
                cloudManager.add(note, object : CloudTransactionListener<Note> {
                    override fun onTransactionCompleted(response: Note?, completedSuccessfully: Boolean) {
                        if (completedSuccessfully) {
                            // Persisting the flag lets a later run skip this entity.
                            entityNote.isMigrated = true
                            sqlDatabaseManager.save(entityNote, object : DatabaseTransactionListener<MBNoteEntity> {
                                override fun onTransactionCompleted(response: MBNoteEntity?, completedSuccessfully: Boolean) {
                                    // Nothing to do after saving
                                }
                            })
                        }
                    }
                })
            }
        }
        // Set after every add call has returned; their callbacks may not have run yet.
        notesMigrationFinished.value = true
    }

    private fun collectTagsFromNote(note: Note, tagsList: List<String>) {
        if (tagsList.isNotEmpty()) {
            tags.addAll(tagsList)
            tagsList.forEach { tag ->
                tagNotesMap[tag]?.also { noteIdentifiers ->
                    noteIdentifiers.add(note.identifier)
                } ?: run {
                    val noteIdentifiers = arrayListOf(note.identifier)
                    tagNotesMap[tag] = noteIdentifiers
                }

            }
        }
    }

    private fun createNote(entityNote: MBNoteEntity): Note {
        val note: Note
        // Only an entity width of exactly 14800 selects the discovery page size and layout; any
        // other width uses the larger page.
        val isDiscoveryNote = entityNote.width == 14800
        note = Note(
                entityNote.creationDate,
                getEntityOrientation(entityNote, isDiscoveryNote),
                getEntityWidthDP(isDiscoveryNote),
                getEntityHeightDP(isDiscoveryNote),
                MateConfiguration.appStream
        )
        note.templateId = appPreferences.defaultTemplate
        note.language = accountPreferences.cloudHWRLanguage
        val mainLayer = Layer(note, note.creationDate)
        note.addLayer(mainLayer)

        // Reads the whole stroke file at vectorsUri into memory before deserializing it.
        val strokesAsBytes = FileUtils.readFully(FileInputStream(pathResolver.getFile(entityNote.vectorsUri)))
        // For non-discovery notes, rotating 180 degrees about the origin and then shifting by the
        // page size maps (x, y) to (W - x, H - y); with 864 by 1188, (100, 200) becomes (764,
        // 988). Discovery notes keep the identity matrix.
        val matrixTransform = Matrix().apply {
            if (!isDiscoveryNote) {
                postRotate(ROTATION_DEGREE)
                postTranslate(note.widthDP.toFloat(), note.heightDP.toFloat())
            }
        }
        mainLayer.addStrokes(strokeSerializer.deserialize(strokesAsBytes, mainLayer, matrixTransform))
        return note
    }

    /**
     * Non-discovery orientations shift by two modulo four (0 to 2, 3 to 1); unknown values become
     * 0, while discovery notes keep theirs.
     */
    private fun getEntityOrientation(entityNote: MBNoteEntity, isDiscoveryNote: Boolean): Int {
        return if (!isDiscoveryNote) {
            when (entityNote.orientation) {
                0 -> 2
                1 -> 3
                2 -> 0
                3 -> 1
                else -> 0
            }
        } else entityNote.orientation
    }

    /**
     * Page sizes in dp are 592 by 864 for discovery notes and 864 by 1188 otherwise; they also set
     * the stroke translation.
     */
    private fun getEntityHeightDP(isDiscoveryNote: Boolean): Int = if (isDiscoveryNote) 864 else 1188

    private fun getEntityWidthDP(isDiscoveryNote: Boolean): Int = if (isDiscoveryNote) 592 else 864

}
