/*
 * Starts the Nimbus migration through a fragment-scoped view model and follows its LiveData.
 * Progress values update a view group and a text line, and each migration result either opens the
 * library or shows one of several dialogs. A feedback flag opens an alert that links to a support
 * page. The nested ErrorDialog gets the same view model from its parent fragment, so its retry and
 * report taps reach the state this fragment observes. When the authenticator's login returns, the
 * migration is requested again, or the session-expired dialog is shown once more.
 */
package com.renreria.mate.nimbusmigration

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.LibraryActivity
import com.renreria.mate.R
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError

/**
 * Runs the Nimbus migration, showing its progress and any errors.
 */
internal class NimbusMigrationFragment : Fragment() {

  companion object {

    /**
     * One shared tag lets showDialog find the error dialog currently shown and dismiss it, so at
     * most one ErrorDialog is shown by this fragment at a time.
     */
    private const val DIALOG_FRAGMENT_TAG = "migration.dialog"

    fun newInstance(): NimbusMigrationFragment = NimbusMigrationFragment()
  }

  private var progressGroup: View? = null
  private var progressTextView: TextView? = null

  private lateinit var viewModel: NimbusMigrationViewModel

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.nimbus_migration_fragment, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    progressGroup = view.findViewById(R.id.progress_group)
    progressTextView = view.findViewById<TextView>(R.id.migration_processing)

    // Scoped to this fragment, so ErrorDialog children reach the same instance through
    // requireParentFragment.
    viewModel = ViewModelProvider(this).get(NimbusMigrationViewModel::class.java)

    // Every observer is bound to viewLifecycleOwner, so callbacks stop once the view is destroyed
    // and never touch released views.
    viewModel.migrationResultLiveData.observe(viewLifecycleOwner) { value ->
      onMigrationResult(value)
    }

    viewModel.progressVisibleLiveData.observe(viewLifecycleOwner) { value ->
      onProgressVisibilityChanged(value)
    }

    viewModel.progressLiveData.observe(viewLifecycleOwner) { value ->
      onProgressChanged(value)
    }

    viewModel.migrationErrorFeedbackLiveData.observe(viewLifecycleOwner) { value ->
      showFeedbackDialog(value)
    }

    // Runs each time a view is created, including when the view is recreated.
    viewModel.onMigrationRequested()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // If the user cancelled the log in or isn't logged in, ask them to log in again
    if(NimbusAuthenticator.isAuthenticationResult(requestCode, resultCode)) {
      // Otherwise a user is logged in after the login flow, and the migration is requested again
      // with that session.
      if (resultCode == Activity.RESULT_CANCELED || !NimbusAuthenticator.hasLoggedUser)
        showSessionExpiredDialog()
      else
        viewModel.onMigrationRequested()
    }
  }

  /**
   * Any other MigrationResult value is ignored and leaves the screen unchanged.
   */
  private fun onMigrationResult(migrationResult: NimbusMigrationViewModel.MigrationResult) = when (migrationResult) {
    NimbusMigrationViewModel.MigrationResult.SUCCESS -> goToLibrary()
    NimbusMigrationViewModel.MigrationResult.ERROR -> showErrorDialog()
    NimbusMigrationViewModel.MigrationResult.CONNECTION_ERROR -> showNoInternetDialog()
    NimbusMigrationViewModel.MigrationResult.SESSION_EXPIRED -> showSessionExpiredDialog()
    else -> { }
  }

  /*
   * Progress related methods
   */

  private fun onProgressVisibilityChanged(visible: Boolean) {
    // INVISIBLE rather than GONE keeps the group's layout space, so nearby views do not shift when
    // progress hides.
    progressGroup?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
  }

  private fun onProgressChanged(progress: Int) {
    val processingText = getString(R.string.nimbus_migration_processing_text)
    // The template receives the processing text and the integer; for example, progress 40 is
    // formatted together with the processing text into one line.
    progressTextView?.text = getString(R.string.nimbus_migration_progress_template, processingText, progress)
  }

  private fun goToLibrary() {
    // The task is finished first, and the library is then started from the same activity reference
    // while the fragment is still attached.
    requireActivity().finishAndRemoveTask()
    startActivity(Intent(requireActivity(), LibraryActivity::class.java))
  }

  private fun showErrorDialog() {
    // This dialog passes a report label, so it gets a neutral report button beside retry.
    showDialog(
      ErrorDialog.getInstance(
        R.string.nimbus_migration_error_title,
        R.string.nimbus_migration_error_message,
        R.string.nimbus_migration_error_retry,
        R.string.nimbus_migration_error_feedback))
  }

  /**
   * No report label is passed, so the default of 0 leaves this dialog with only a retry button.
   */
  private fun showNoInternetDialog() {
    showDialog(
      ErrorDialog.getInstance(
        R.string.authentication_common_no_internet_title,
        R.string.authentication_common_no_internet_message,
        R.string.nimbus_migration_error_retry))
  }

  private fun showFeedbackDialog(showDialog: Boolean) {
    if (showDialog) {
      // Both buttons and any other dismissal go through the dismiss listener, so a retry is
      // requested after the feedback dialog closes.
      val dialog = AlertDialog.Builder(requireContext())
        .setTitle(getString(R.string.nimbus_migration_feedback_title))
        .setMessage(getString(R.string.nimbus_migration_feedback_message))
        .setNeutralButton(R.string.nimbus_migration_feedback_button) { dialog, _ ->
          dialog.dismiss()

          try {
            // Dismissing first means that if no app can open the support URL, the exception is
            // only printed and the retry still runs.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.migration_support_url))))
          } catch(ex: ActivityNotFoundException) {
            ex.printStackTrace()
          }
        }
        .setPositiveButton(R.string.nimbus_migration_feedback_dismiss) { dialog, _ -> dialog.dismiss() }
        .setOnDismissListener { viewModel.onDialogRetryClicked() }
        .show()

      // Automatically focus on the positive button
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
    }
  }

  private fun showDialog(dialog: DialogFragment) {
    activity?.let {
      // Skipped while the activity is finishing, for example after goToLibrary, when committing a
      // dialog would be pointless.
      if (!it.isFinishing) {
        (childFragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) as? DialogFragment)?.dismiss()
        dialog.show(childFragmentManager, DIALOG_FRAGMENT_TAG)
      }
    }
  }

  private fun showSessionExpiredDialog() {
    // Not cancelable, so the only way out is the login button.
    AlertDialog.Builder(requireContext())
      .setCancelable(false)
      .setTitle(R.string.dialog_session_expired_title)
      .setMessage(R.string.dialog_session_expired_description)
      .setCancelable(false)
      .setPositiveButton(R.string.dialog_session_expired_button_login) { dialog, _ ->
        startLoginFlow()
        dialog.dismiss()
      }
      .show()
  }

  /**
   * The email is used only when a user is logged in. A non-blank email opens the login for this
   * fragment, whose onActivityResult checks for the authenticator's result. A blank or missing
   * email logs out and goes to the library, whether the logout succeeds or fails.
   */
  private fun startLoginFlow() {
    // If we can get an email, then we prefill the LoginActivity
    // Otherwise we just log out and go to the Library instead
    when (val email = NimbusAuthenticator.profile?.email.takeIf { NimbusAuthenticator.hasLoggedUser }) {
      // We have an email
      is String -> if (email.isNotBlank()) NimbusAuthenticator.login(this, email) else NimbusAuthenticator.logout(
        object : AuthenticationListener<Boolean> {
          override fun onSuccess(result: Boolean) {
            goToLibrary()
          }

          override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
            goToLibrary()
          }
        }
      )
      // We don't have an email
      else -> {
        NimbusAuthenticator.logout(
          object : AuthenticationListener<Boolean> {
            override fun onSuccess(result: Boolean) {
              goToLibrary()
            }

            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
              goToLibrary()
            }
          }
        )
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Drops the view reference so the destroyed view is not kept alive until the fragment itself
    // is destroyed.
    progressGroup = null
  }

  /**
   * Error dialog built only from string resource IDs kept in its arguments bundle, so the fragment
   * manager can rebuild it after recreation.
   */
  class ErrorDialog : DialogFragment() {

    companion object {

      private const val PARAM_TITLE_RES_ID = "titleResId"
      private const val PARAM_TEXT_RES_ID = "textResId"
      private const val PARAM_RETRY_BUTTON_LABEL_RES_ID = "retryButtonLabelResId"
      private const val PARAM_REPORT_BUTTON_LABEL_RES_ID = "reportButtonLabelResId"

      /**
       * reportButtonLabelResId defaults to 0, which onCreateDialog reads as "no report button".
       */
      fun getInstance(titleResId: Int, textResId: Int, retryButtonLabelResId: Int, reportButtonLabelResId: Int = 0) = ErrorDialog().apply {
        arguments = bundleOf(
          PARAM_TITLE_RES_ID to titleResId,
          PARAM_TEXT_RES_ID to textResId,
          PARAM_RETRY_BUTTON_LABEL_RES_ID to retryButtonLabelResId,
          PARAM_REPORT_BUTTON_LABEL_RES_ID to reportButtonLabelResId
        )
      }
    }

    /**
     * With the parent fragment as owner, this resolves to the NimbusMigrationFragment's view
     * model, because the dialog is shown through that fragment's childFragmentManager.
     */
    private val viewModel by viewModels<NimbusMigrationViewModel>(ownerProducer = { requireParentFragment() })

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      // Back and outside taps cannot close the dialog; the user must press retry or report.
      isCancelable = false
    }

    /**
     * getInt returns 0 for a missing key, so each requireNotNull only guards against an absent
     * arguments bundle.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
      .setTitle(getString(requireNotNull(arguments?.getInt(PARAM_TITLE_RES_ID))))
      .setMessage(getString(requireNotNull(arguments?.getInt(PARAM_TEXT_RES_ID))))
      .setPositiveButton(requireNotNull(arguments?.getInt(PARAM_RETRY_BUTTON_LABEL_RES_ID))) { dialog, _ ->
        viewModel.onDialogRetryClicked()
        // The view model is told first, and the dialog is then dismissed so the next result can
        // show a new dialog.
        dialog.dismiss()
      }
      .apply {
        // A report label of 0 means no report button
        if (arguments == null || arguments?.getInt(PARAM_REPORT_BUTTON_LABEL_RES_ID) != 0) {
          setNeutralButton(requireNotNull(arguments?.getInt(PARAM_REPORT_BUTTON_LABEL_RES_ID))) { dialog, _ ->
            viewModel.onDialogReportClicked()
            // The report tap goes to the shared view model, and the dialog closes the same way as
            // after a retry.
            dialog.dismiss()
          }
        }
      }
      .create()
  }
}
