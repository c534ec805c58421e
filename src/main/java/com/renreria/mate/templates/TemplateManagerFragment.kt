/*
 * Shows the user's page templates in a grid and manages them through a fragment-scoped
 * TemplateViewModel. onActivityCreated registers the view-model observers, then builds the grid
 * helper, adapter, toolbar, list and add button; the observers only fire once the view lifecycle
 * is started, which is after templateAdapter and templateToolbar are assigned. LiveData flags in
 * the view model decide which dialog, toolbar mode, add-button visibility and progress bar appear.
 * Templates arrive through a storage-permission-gated file picker or an activity SEND intent, and
 * both go to handleImportRequest. When the activity intent carries a CHANGE_TEMPLATE extra, the
 * fragment works as a picker and returns the chosen id as the activity result.
 */
package com.renreria.mate.templates

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.renreria.mate.permissions.PermissionGrantedListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.templates.adapter.TemplateAdapter
import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.toolbar.TemplateToolbar
import com.renreria.mate.templates.ui.TemplateItemDecorator
import com.renreria.mate.templates.ui.TemplateLayoutManager
import com.renreria.mate.templates.view.TemplateDialog
import com.renreria.mate.templates.viewmodel.TemplateViewModel
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.GridLayoutHelper
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.uicommon.utils.ThumbSize
import com.renreria.mate.uicommon.view.extensions.show
import com.renreria.mate.uicommon.view.extensions.toggle
import kotlinx.android.synthetic.main.fragment_template.*

class TemplateManagerFragment : Fragment() {

    companion object {
        private val TAG by lazy { TemplateManagerFragment::class.java.simpleName }
        /**
         * Request code passed to startActivityForResult in addTemplate and matched again in
         * onActivityResult.
         */
        private const val ADD_TEMPLATE_REQUEST = 420
        const val ADD_TEMPLATE_FTE_KEY = "add_template_fte"
    }

    private lateinit var templateToolbar: TemplateToolbar
    private lateinit var templateAdapter: TemplateAdapter
    private lateinit var templateViewModel: TemplateViewModel
    private lateinit var appPreferences: AppPreferences

    private lateinit var gridLayoutHelper: GridLayoutHelper

    // Dialog currently on screen. It is replaced whenever an observer opens a new dialog and is
    // dismissed in onDestroyView.
    private var alertShown: AlertDialog? = null

    private var isAddTemplateFte = false

    // Set by the add button so that onResume can open the picker after the user comes back from
    // the info screen in the first-time flow.
    private var isAddTemplateClicked = false

    // Guards onTemplateReceived so the activity's SEND intent is imported at most once per
    // fragment instance.
    private var isSharedTemplateHandled = false

    private val firebaseAnalyticsUtils by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Any saved state counts as already handled, so a recreated fragment does not import the
        // same SEND intent a second time.
        isSharedTemplateHandled = savedInstanceState != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_template, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model must come first, because the adapter and toolbar are built from its
        // selectedTemplates and the grid helper must exist before setupRecyclerView reads its span
        // count.
        setupViewModel()
        initGridLayoutHelper()
        appPreferences = Preferences.getAppPreferences(requireContext())
        // The adapter shares the view model's selectedTemplates, so selections made in the list
        // reach the toolbar observer and the deletion listener. It also gets the template id
        // requested through the intent.
        templateAdapter = TemplateAdapter(requireContext(), appPreferences, templateViewModel.selectedTemplates, changeTemplateRequest)
        setupToolbar()
        setupRecyclerView()
        setupTemplateImport()
    }

    override fun onResume() {
        super.onResume()
        // Makes the activity toolbar visible again if it is not shown when the fragment resumes.
        if (!toolbar.isShown) {
            toolbar.show()
        }
        // Finishes the first-time add flow that started before the info screen opened.
        startImportAfterFte()
    }

    override fun onDestroyView() {
        // The dismiss listener is removed first, so tearing down the view does not reset the
        // view-model flag. The flag stays true and the observer shows the dialog again on the
        // recreated view.
        alertShown?.setOnDismissListener(null)
        alertShown?.dismiss()
        alertShown = null
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the picker request that carry an Intent are imported.
        if (requestCode == ADD_TEMPLATE_REQUEST && data != null) {
            // Makes the next templates emission scroll to the last item instead of to the default
            // or current template.
            isNewTemplateAdded = true
            // The action comes from the activity's launch intent, and the picked content comes
            // from the picker's result data.
            templateViewModel.handleImportRequest(requireActivity().intent?.action, data)
        }
    }

    // Returns true when a back press is used up by leaving multi-select: the state goes back to
    // DEFAULT and the selection is cleared. In every other state it returns false.
    fun isBackPressHandled(): Boolean {
        return if (templateViewModel.selectionState.value == TemplateViewModel.SelectionState.MULTI_SELECT) {
            templateViewModel.changeState(TemplateViewModel.SelectionState.DEFAULT)
            templateAdapter.clearSelection(true)
            true
        } else {
            false
        }
    }

    private fun initGridLayoutHelper() {
        val displayMetrics = resources.displayMetrics
        // The span count that this helper computes from the screen size is used both by the layout
        // manager and by spanSizeLookup for full-width headers.
        gridLayoutHelper = GridLayoutHelper(requireContext(), displayMetrics.widthPixels, displayMetrics.heightPixels)
        gridLayoutHelper.orientation = resources.configuration.orientation
        gridLayoutHelper.setItemGridStrategy(ThumbSize.BIG)
    }

    // If the activity was started with a "SEND" intent, import the shared template
    private fun onTemplateReceived() {
        // Imports only when the activity was launched with ACTION_SEND and this instance has not
        // already handled it.
        if (!isSharedTemplateHandled && Intent.ACTION_SEND == requireActivity().intent?.action) {
            isSharedTemplateHandled = true
            isNewTemplateAdded = true
            templateViewModel.handleImportRequest(requireActivity().intent?.action, requireActivity().intent)
        }
    }

    private fun startImportAfterFte() {
        // Runs only when the first-time preference is still set and the add button was tapped
        // before leaving. Both are cleared first, so a later resume does not open the picker
        // again.
        if (isAddTemplateFte() && isAddTemplateClicked) {
            setAddTemplateFte(false)
            isAddTemplateClicked = false
            addTemplate()
        }
    }

    // Updates both the in-memory field and the stored preference. isAddTemplateFte() reads only
    // the preference.
    private fun setAddTemplateFte(value: Boolean) {
        isAddTemplateFte = value
        appPreferences.setAddTemplateFte(value)
    }

    private fun isAddTemplateFte(): Boolean {
        return appPreferences.isAddTemplateFte()
    }

    private fun addTemplate() {
        // The host activity must implement PermissionHandler, otherwise this cast throws. The
        // picker opens only after the storage permission is granted.
        Permissions.storage(activity as PermissionHandler, object : PermissionGrantedListener {
            override fun onGranted() {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // The MIME type filter comes from a string resource.
                intent.type = getString(R.string.import_pdf)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                val chooser = Intent.createChooser(intent, getString(R.string.template_chooser_title))
                try {
                    // The chooser result comes back to onActivityResult with ADD_TEMPLATE_REQUEST.
                    // If no activity can handle it, the exception is caught and nothing happens.
                    startActivityForResult(chooser, ADD_TEMPLATE_REQUEST)
                } catch (ex: ActivityNotFoundException) {
                    // No app available to pick a file
                }
            }
        }).startAction(context)
    }

    private var isNewTemplateAdded: Boolean = false

    // Picks the scroll target after each templates emission. After an import it goes to the last
    // adapter item. In DEFAULT it goes to the default template's index in the list, and in
    // CHANGE_TEMPLATE to the current template's index. For example, with 5 templates and the
    // default at index 2, it scrolls to 2.
    private fun scrollToNewTemplate(templateList: List<Template>) {
        // Adapter count minus one, so an empty adapter yields -1.
        var position = templateAdapter.itemCount - 1

        if (isNewTemplateAdded) {
            // The flag is reset here, so only the first emission after an import jumps to the end.
            templatesRv.scrollToPosition(position)
            isNewTemplateAdded = false
        } else {
            when (templateViewModel.selectionState.value) {
                TemplateViewModel.SelectionState.DEFAULT -> {
                    // Stays -1 if no template in the list matches the adapter's default id.
                    position = -1
                    for ((i, t) in templateList.withIndex()) {
                        if (t?.id == templateAdapter.defaultTemplateId) {
                            position = i
                            break
                        }
                    }
                }
                TemplateViewModel.SelectionState.CHANGE_TEMPLATE -> {
                    position = -1
                    for ((i, t) in templateList.withIndex()) {
                        if (t?.id == templateAdapter.currentTemplateId) {
                            position = i
                            break
                        }
                    }
                }
                else -> {
                    // Other states keep the last item position
                }
            }
        }
        // Also runs after the new-template branch above, scrolling to the same last position a
        // second time.
        templatesRv.scrollToPosition(position)
    }

    // onTemplateReceived runs on every onActivityCreated, but the activity's SEND intent is
    // imported only once.
    private fun setupTemplateImport() {
        addTemplateFab.setOnClickListener(SingleClickListener {
            isAddTemplateClicked = true
            // While the first-time flag is set, the info screen opens first. The picker then opens
            // from onResume through startImportAfterFte.
            if (isAddTemplateFte()) {
                val direction = TemplateManagerFragmentDirections.actionTemplateManagerToInfoFragment().setIsAddTemplateFte(true)
                navController.navigate(direction)
            } else {
                addTemplate()
            }
        })
        // Called on every onActivityCreated, and it is safe to repeat because of
        // isSharedTemplateHandled.
        onTemplateReceived()
    }

    private val toolbar by lazy {
        requireActivity().findViewById<Toolbar>(R.id.toolbar)
    }

    private val navController by lazy {
        findNavController()
    }

    private val changeTemplateRequest by lazy {
        // Read once. It is null when the activity intent has no CHANGE_TEMPLATE extra, and then
        // change mode is not entered.
        requireActivity().intent.getStringExtra("CHANGE_TEMPLATE")
    }

    private val defaultToolbarListener = object : TemplateToolbar.DefaultToolbarClickListener {
        override fun onBackClicked() {
            requireActivity().finish()
        }

        override fun onInfoClicked() {
            navController.navigate(R.id.action_template_manager_to_info_fragment)
        }

        override fun onMultiSelectClicked() {
            templateViewModel.changeState(TemplateViewModel.SelectionState.MULTI_SELECT)
            // Rebinds every item so the list redraws for multi-select.
            templateAdapter.notifyDataSetChanged()
        }

    }

    private val multiSelectToolbarListener = object : TemplateToolbar.MultiSelectToolbarClickListener {
        override fun onCancelClicked() {
            templateViewModel.changeState(TemplateViewModel.SelectionState.DEFAULT)
            templateAdapter.clearSelection(true)
            // Also clears the delete flag, so a pending delete dialog is not shown again by the
            // observer.
            templateViewModel.deleteTemplateAlertShown.value = false
        }

        override fun onDeleteClicked() {
            // Only raises the flag. The delete dialog itself is built by the
            // deleteTemplateAlertShown observer in setupViewModel.
            templateViewModel.deleteTemplateAlertShown.value = true
        }
    }

    private val changeTemplateToolbarListener = object : TemplateToolbar.ChangeTemplateToolbarClickListener {
        override fun onCancelClicked() {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }

        override fun onAcceptClicked() {
            val selectedId = templateAdapter.currentTemplateId
            // Choosing the same template that was requested counts as no change. For example, if
            // "__blank__" is requested and "__lined__" is accepted, the result is RESULT_OK with
            // TEMPLATE_ID "__lined__".
            if (selectedId == changeTemplateRequest) {
                requireActivity().setResult(Activity.RESULT_CANCELED)
            } else {
                val intent = Intent()
                intent.putExtra("TEMPLATE_ID", selectedId)
                requireActivity().setResult(Activity.RESULT_OK, intent)
            }
            requireActivity().finish()
            // The analytics event is sent after finish is requested, and only when an id is
            // selected.
            if (selectedId != null) makeFirebaseAnalyticsEvent(selectedId)
        }

        private fun makeFirebaseAnalyticsEvent(template: String) {
            // Any id other than the two built-in ids is reported as a custom template.
            when (template) {
                "__lined__" -> {
                    firebaseAnalyticsUtils.makeAssignTemplateAnalyticsEvent("PreviewPage", "templateTypeLined")
                }
                "__blank__" -> {
                    firebaseAnalyticsUtils.makeAssignTemplateAnalyticsEvent("PreviewPage", "templateTypeBlank")
                }
                else -> {
                    firebaseAnalyticsUtils.makeAssignTemplateAnalyticsEvent("PreviewPage", "templateTypeCustom")
                }
            }
        }
    }

    private fun setupToolbar() {
        // Passes all three menu views and their listeners. The toolbar chooses between them
        // through its state, which the selectionState observer sets.
        templateToolbar = TemplateToolbar(
                toolbar.findViewById(R.id.defaultTemplateMenu),
                toolbar.findViewById(R.id.multiSelectTemplateMenu),
                toolbar.findViewById(R.id.changeTemplateMenu),
                defaultToolbarListener,
                multiSelectToolbarListener,
                changeTemplateToolbarListener,
                templateViewModel.selectedTemplates)

        templateViewModel.selectedTemplates.observe(viewLifecycleOwner, Observer { list ->
            val deleteEnabled = list.isNotEmpty()
            templateToolbar.enableDeleteButton(deleteEnabled)
            templateToolbar.enableChangeAcceptButton()
        })


        // Multi-select is offered only while the adapter reports that custom templates exist.
        templateAdapter.customTemplatesObservable.observe(viewLifecycleOwner, Observer { customTemplatesAvailable ->
            templateToolbar.enableMultiSelectButton(customTemplatesAvailable)
        })
    }

    private fun setupRecyclerView() {
        templatesRv.layoutManager = TemplateLayoutManager(requireContext(), gridLayoutHelper.spanCount, spanSizeLookup)
        templatesRv.adapter = templateAdapter
        templatesRv.addItemDecoration(TemplateItemDecorator(templateAdapter, 18))
    }

    // Header rows span the whole row and other items take one column. With a spanCount of 3, a
    // header gets 3 and a template gets 1.
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (templateAdapter.isHeader(position)) {
                gridLayoutHelper.spanCount
            } else {
                1
            }
        }
    }

    private fun setupViewModel() {
        // Scoped to the fragment, so the view model and its flags survive view recreation.
        templateViewModel = ViewModelProvider(this@TemplateManagerFragment).get(TemplateViewModel::class.java)
        templateViewModel.templates.observe(viewLifecycleOwner, Observer { pagedList ->
            templateAdapter.setTemplates(pagedList)
            scrollToNewTemplate(pagedList)
        })

        templateViewModel.deleteTemplateAlertShown.observe(viewLifecycleOwner, Observer { shown ->
            if (shown) {
                // Only one dialog is kept on screen. Dismissing the old dialog runs its own
                // dismiss listener, which resets its own flag.
                closeAlertDialogIfShown()
                // Tells the dialog whether the default template is among the selected ones, which
                // reaches deletionListener as containsDefault.
                val dialog = TemplateDialog.createDeleteDialog(requireContext(), deletionListener, templateAdapter.isDefaultSelected())
                dialog.setOnDismissListener {
                    // Resetting the flag on dismiss stops the observer from reopening the dialog
                    // when the view is recreated.
                    templateViewModel.deleteTemplateAlertShown.value = false
                }
                dialog.show()
                dialog.applyTitleFontStyle()
                alertShown = dialog
            }
        })

        templateViewModel.templateNameAlertShown.observe(viewLifecycleOwner, Observer { shown ->
            if (shown) {
                closeAlertDialogIfShown()
                val dialog = TemplateDialog.createNamingDialog(requireContext(), getNamingListener())
                dialog.setOnDismissListener {
                    templateViewModel.templateNameAlertShown.value = false
                }
                dialog.show()
                dialog.applyTitleFontStyle()
                alertShown = dialog
            }
        })

        // A null value means there is no import error to show, and dismissing the dialog sets it
        // back to null.
        templateViewModel.importErrorAlertShown.observe(viewLifecycleOwner, Observer { errorInfo ->
            errorInfo?.let {
                closeAlertDialogIfShown()
                val dialog = TemplateDialog.createErrorDialog(requireContext(),
                        errorInfo.title,
                        errorInfo.message)
                dialog.setOnDismissListener {
                    templateViewModel.importErrorAlertShown.value = null
                }
                dialog.show()
                dialog.applyTitleFontStyle()
                alertShown = dialog
            }
        })

        templateViewModel.selectionState.observe(viewLifecycleOwner, Observer { state ->
            templateToolbar.state = state
            // The toolbar, the adapter and the add button all follow the single selectionState
            // value.
            templateAdapter.state = state
            switchAddButtonStates(state)
        })

        templateViewModel.isImporting.observe(viewLifecycleOwner, Observer { importing ->
            (activity as? TemplateActivity)?.findViewById<View>(R.id.importProgressBar)?.let {
                it.toggle(importing)
            }
        })

        // Change mode is entered only for a non-blank requested id. The state reaches the toolbar
        // and adapter through the observer above.
        if (!changeTemplateRequest.isNullOrBlank()) {
            templateViewModel.changeState(TemplateViewModel.SelectionState.CHANGE_TEMPLATE)
        }
    }

    private fun switchAddButtonStates(state: TemplateViewModel.SelectionState) {
        when (state) {
            TemplateViewModel.SelectionState.DEFAULT -> {
                // In DEFAULT the add button shows unless the intent's appGeneratedPdf extra is
                // true. That extra also hides the toolbar's info item.
                var enableAdd = true
                activity?.let {
                    if (it.intent.getBooleanExtra("appGeneratedPdf", false)) {
                        templateToolbar.hideInformation()
                        enableAdd = false
                    }
                }

                if (enableAdd) addTemplateFab.show() else addTemplateFab.hide()
            }
            // Adding is not offered while selecting for deletion or choosing a replacement
            // template.
            TemplateViewModel.SelectionState.MULTI_SELECT, TemplateViewModel.SelectionState.CHANGE_TEMPLATE -> addTemplateFab.hide()
        }
    }


    private fun closeAlertDialogIfShown() {
        if (alertShown != null) {
            alertShown?.dismiss()
        }
    }

    // If the default template is deleted, the adapter falls back to "__blank__" as its default.
    // The deleted ids are broadcast locally before the view model removes them, and then the
    // selection is cleared.
    internal val deletionListener = object: TemplateDialog.TemplateDeletionListener {
        override fun onPositiveButtonPressed(dialog: DialogInterface, containsDefault: Boolean) {
            if (containsDefault) {
                templateAdapter.defaultTemplateId = "__blank__"
            }

            // Copied to a list before removal, and empty when nothing is selected.
            val templates = templateViewModel.selectedTemplates.value?.toList() ?: listOf()

            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("com.renreria.mate.templates.DELETE_TEMPLATE").apply {
                putExtra("com.renreria.mate.templates.DELETED_TEMPLATES_EXTRA", templates.map { it.id }.toTypedArray())
            })

            templateViewModel.removeTemplates(templates)
            templateAdapter.clearSelection()
            dialog.dismiss()
        }
    }

    // The positive button starts the pending file import under the entered title, and the negative
    // button cancels that import. Both buttons dismiss the dialog, which resets
    // templateNameAlertShown.
    internal fun getNamingListener() = object : TemplateDialog.TemplateNamingListener {
        override fun onPositiveButtonPressed(dialog: DialogInterface, title: String) {
            templateViewModel.startFileImport(title)
            dialog.dismiss()
        }

        override fun onNegativeButtonPressed(dialog: DialogInterface) {
            templateViewModel.cancelImport()
            dialog.dismiss()
        }
    }
}
