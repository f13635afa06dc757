/*
 * Keeps the widgets of one topo coverage row in step with download state. All updateProgress
 * overloads lead into updateProgress(Int), which checks the box and hides the bar once progress
 * reaches the bar's max. A status change is stored and then reapplies the current progress.
 * updateSize fills the two size labels, or clears them on null.
 */
package de.jalmetix.utils

import android.graphics.RectF
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

class RMTopoCoveragesHelper {
    class TopoCoverageView(
        private val progressBar: ProgressBar,
        private val checkBox: CheckBox,
        private val tv_status: TextView,
        private val tv_size_value: TextView,
        private val tv_size_unit: TextView
    ) {
        private var status: Status = Status.deleted

        fun updateSize(displaySize: CommonUtils.DisplayableSize?) {
            displaySize ?: run {
                tv_size_value.text = ""
                tv_size_unit.text = ""
                return
            }
            tv_size_value.text = "${displaySize.value}"
            tv_size_unit.text = displaySize.unit
        }

        fun resetSize() {
            updateSize(null)
        }

        fun updateProgress(status: Status, progress: Int, totalProgress: Int) {
            updateProgress(status)
            updateProgress(progress, totalProgress)
        }

        /**
         * Sets max before progress, so the completion check uses the new total.
         */
        fun updateProgress(progress: Int, totalProgress: Int) {
            progressBar.max = totalProgress
            updateProgress(progress)
        }

        fun updateProgress(status: Status) {
            if (this.status != status) {
                this.status = status
            }
            updateProgress(progressBar.progress)
        }

        fun updateProgress(progress: Int) {
            progressBar.progress = progress
            // With max 100, progress 100 checks the box and hides the bar. Progress 99 leaves the
            // box unchecked and the bar visible.
            checkBox.isChecked = (progress >= progressBar.max)
            progressBar.visibility = if (progress >= progressBar.max) View.GONE else View.VISIBLE
        }

        /**
         * A null selection does nothing. Downloading maps to running, and every other download
         * status maps to stopped.
         */
        fun updateProgress(selection: RMCustomSelection?) {
            selection ?: return
            updateProgress(
                if (selection.downloadStatus == RMDownloadStatus.Downloading) Status.running else Status.stopped
            )
        }

        fun updateSize(regionRectF: RectF, minZoom: Int, maxZoom: Int) {
        }

        enum class Status {
            deleted,
            running,
            stopped,
        }
    }
}
