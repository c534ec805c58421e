/*
 * Tracks overall migration progress as a percentage split across weighted stages, persisting it to
 * preferences and reporting each change through the callback. Each stage covers a slice that
 * begins at the sum of the preceding weights, and progress within a stage is scaled into that
 * slice. Updates come from explicit setProgress calls or from a daemon timer that steps a stage
 * toward its maximum. Each explicit update cancels the running timer first.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.preferences.InkSpaceAccountPreferences
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

class MigrationProgress(
    private val preferencesManager: InkSpaceAccountPreferences,
    stages: List<Stage>,
    private val onProgress: (Int) -> Unit = { }
) {
    private var timer: Timer? = null

    private var currentProgress = 1

    private val stageMap: Map<Int, Stage> = stages.associateBy { it.id }

    // Each stage starts where the shares of all preceding stages end.
    private val stageOffset: Map<Int, Int> = run {
        // Running sum of weights, so weights 20, 30, 50 give offsets 0, 20, 50.
        var offset = 0
        stages.associate { stage ->
            val value = offset
            offset += stage.weight
            stage.id to value
        }
    }

    init {
        require(stages.sumOf { it.weight } == 100) { "Progress share sum must be 100 for stages $stages" }
        restoreProgress()
        onProgress(currentProgress)
    }

    private fun restoreProgress() {
        // A stored value below 1 is raised to 1, so the first reported value is at least 1.
        currentProgress = preferencesManager.nimbusMigrationProgress.coerceAtLeast(1)
    }

    fun setProgress(stageId: Int) {
        timer?.cancel()
        stageMap[stageId]?.let { setProgress(stage = it, stageProgress = it.maxProgress) }
    }

    fun setProgress(stageId: Int, stageProgress: Int) {
        timer?.cancel()
        stageMap[stageId]?.let { setProgress(stage = it, stageProgress = stageProgress) }
    }

    fun startProgressTimer(stageId: Int, interval: Long) {
        timer?.cancel()
        stageMap[stageId]?.let {
            // A cancelled Timer cannot be rescheduled, so each start creates a new one; it is a
            // daemon thread and does not keep the process alive.
            timer = Timer("progress-timer-${stageId}", true).apply {
                scheduleAtFixedRate(ProgressTimerTask(this@MigrationProgress, it), 0, interval)
            }
        }
    }

    // The timer thread and outside callers can update progress concurrently.
    @Synchronized
    private fun setProgress(stage: Stage, stageProgress: Int) {
        calculateProgress(stage, stageProgress, currentProgress)?.also { newProgress ->
            currentProgress = newProgress
            onProgress(newProgress)
            preferencesManager.nimbusMigrationProgress = newProgress
        }
    }

    fun stopProgressTimer() {
        timer?.cancel()
    }

    fun clearProgressState() {
        timer?.cancel()
        preferencesManager.clearNimbusMigrationProgress()
    }

    private fun calculateProgress(stage: Stage, stageProgress: Int, currentProgress: Int): Int? {
        return stageOffset[stage.id]?.let { stageOffset ->
            val newProgress = stageOffset + ((stageProgress.toFloat() / stage.maxProgress.toFloat()) * stage.weight).roundToInt()
            // The overall value never moves backwards through this path.
            return currentProgress.coerceAtLeast(newProgress)
        }
    }

    data class Stage(
        val id: Int,
        val maxProgress: Int = Stage.Companion.MAX_PROGRESS,
        val progressStep: Int = Stage.Companion.PROGRESS_STEP,
        val weight: Int
    ) {

        init {
            require(maxProgress > 0) { "Max progress must be greater than 0!" }
            require(weight > 0) { "Progress share must be greater than 0!" }
            require(progressStep in 1..maxProgress) { "Progress step must be a value between 1 and maxProgress!" }
        }

        companion object {
            const val MAX_PROGRESS: Int = 100
            const val PROGRESS_STEP: Int = 5
        }
    }

    class ProgressTimerTask(private val migrationProgress: MigrationProgress, private val stage: Stage) : TimerTask() {

        private val count = AtomicInteger(1)

        override fun run() {
            // Counting starts at 1, so step 30 with max 100 yields 30, 60, 90, then 100 once
            // capped.
            val progress = (count.getAndIncrement() * stage.progressStep)
                .coerceIn(0, stage.maxProgress)
            migrationProgress.setProgress(stage, progress)
            // The cap makes the value reach max exactly, so this check always stops the timer
            // eventually.
            if (progress == stage.maxProgress) {
                migrationProgress.stopProgressTimer()
            }
        }
    }

    companion object {
        const val STAGE_INITIAL = 1
        const val STAGE_DIFF_SYNC = 2
        const val STAGE_NIMBUS_MIGRATION_DOCUMENT_DOWNLOAD = 3
        const val STAGE_NIMBUS_MIGRATION_NOTE_UPLOAD = 4
        const val STAGE_NIMBUS_MIGRATION_GROUP_SYNC = 5
        const val STAGE_NIMBUS_MIGRATION_TAG_SYNC = 6
    }
}
