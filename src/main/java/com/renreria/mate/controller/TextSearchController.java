/*
 * Drives a text search screen that sends typed queries to a cloud search service and shows the
 * matching pages in a list. initialize wires an adapter and the click and search handlers onto the
 * activity view, and builds the set of page identifiers that belong to group notes when group
 * search is on. It then either clears the search box after the first layout or restores saved
 * results. Each search runs through one reused RequestRunnable, which getRequest also hands to the
 * base class. Its success callback can filter the results down to group pages, then
 * displaySearchResults fills the adapter and stores keywords and results in searchResultState for
 * saveState.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.cloud.models.Group;
import com.renreria.mate.R;
import com.renreria.mate.adapter.TextSearchResultAdapter;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.listener.TextSearchControllerListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.view.TextSearchActivityView;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TextSearchController extends HWRRequestController implements TextView.OnEditorActionListener,
        TextSearchResultAdapter.OnItemClickListener {

    private static final String TAG = TextSearchController.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Keys for the saved state; the keywords and results keys live in the nested search result
     * bundle, and the other two sit at the top level.
     */
    private static final String KEY_STATE_SEARCH_RESULT_BUNDLE = "state_search_result_bundle";
    private static final String KEY_STATE_VIEW_STATE = "state_view_state";
    private static final String KEY_STATE_RESULTS = "state_results";
    private static final String KEY_STATE_KEYWORDS = "state_keywords";

    private TextSearchResultAdapter resultAdapter;
    private TextSearchControllerListener textSearchControllerListener;
    private TextSearchActivityView rootView;
    private FirebaseAnalyticsUtils firebaseAnalyticsUtils;
    private RequestRunnable requestRunnable;
    /**
     * Keywords and results of the last shown search, written by setSearchResultState and saved by
     * saveState; it is set to null when search is unavailable, so nothing is restored.
     */
    private Bundle searchResultState;
    /**
     * False while results are being shown, restored or refreshed, and set back to true once a
     * result set, possibly empty, has been displayed.
     */
    private boolean searchResultsDisplayed = true;
    private boolean isSearchInGroups = false;

    /**
     * Page identifiers of notes that belong to any group; filled only by addNotesToSearch and used
     * by filterResults to drop other pages.
     */
    private Set<String> groupsNotesPageIds;

    public TextSearchController(TextSearchActivityView rootView, TextSearchControllerListener textSearchControllerListener) {
        this.textSearchControllerListener = textSearchControllerListener;
        this.rootView = rootView;
        this.firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(getContext());
    }

    public void initialize(final Bundle savedInstanceState) {
        //initialize view
        resultAdapter = new TextSearchResultAdapter(rootView.getContext(), this);
        // Whenever the adapter reports a full change with no items, the no-match screen is shown
        // and the saved state becomes a bundle holding null keywords and results, so a later
        // restore shows the no-match screen again.
        resultAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (resultAdapter.getItemCount() == 0) {
                    rootView.showMessageScreen(R.string.tag_manager_no_match_title, R.string.text_search_no_match_sub_text);
                    setSearchResultState(null, null);
                } else {
                    rootView.hideNoMatchView();
                }
            }
        });
        rootView.getRecyclerView().setAdapter(resultAdapter);
        rootView.delegateClickHandling(getSingleClickListener());
        rootView.delegateSearchHandling(this);

        // Runs only if setSearchInGroups(true) was called before initialize.
        if (isSearchInGroups){
            addNotesToSearch();
        }

        showSearch(savedInstanceState);
    }

    /**
     * Walks every group's document ids, looks each one up as a note and keeps its page identifier;
     * groups with no document list and ids with no stored note are skipped, and the set drops
     * duplicates when a note is in several groups.
     */
    private void addNotesToSearch() {
        groupsNotesPageIds = new HashSet<>();
        DatabaseManager manager = DatabaseManager.getInstance(getContext());
        List<Group> groups = manager.getGroupsManager().getGroups();
        for (Group g : groups) {
            List<String> groupDocuments = g.getDocuments();
            if (groupDocuments == null)
                continue;
            for (String docId : groupDocuments) {
                Note n = manager.findNoteById(docId);
                if (n != null) {
                    groupsNotesPageIds.add(n.getPageIdentifier());
                }
            }
        }
    }

    /**
     * When search is unavailable, the root view takes focus ahead of its children. A fresh start
     * clears the search box once, after the first layout pass, while a recreated screen restores
     * its saved results instead.
     */
    private void showSearch(Bundle savedInstanceState) {
        boolean isSearchAvailable = verifySearchAvailable();
        if (!isSearchAvailable) {
            rootView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            rootView.setFocusableInTouchMode(true);
        } else {
            if (savedInstanceState == null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first keeps the clear from running again on every
                        // later layout.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                rootView.clearSearch();
                            }
                        });
                    }
                });
            } else {
                restoreState(savedInstanceState);
            }
        }
    }

    /**
     * Checks login first and connectivity second, and shows the message screen for the first check
     * that fails; an unavailable search also drops the stored result state.
     */
    private boolean verifySearchAvailable() {
        boolean isAvailable = true;
        if (!NimbusAuthenticator.INSTANCE.getHasLoggedUser()) {
            rootView.showNoAccountScreen();
            isAvailable = false;
        } else {
            CloudService cloudService = CloudServiceProvider.getCloudService(rootView.getContext());
            if (!cloudService.isOnline()) {
                rootView.showMessageScreen(R.string.text_search_no_internet_main_text, R.string.text_search_no_internet_sub_text);
                isAvailable = false;
            }
        }
        if (!isAvailable) {
            searchResultState = null;
        }
        return isAvailable;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed, and it returns true even when no search runs; other
        // editor actions return false and fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = rootView.getSearchText();
            boolean isAvailable = verifySearchAvailable();
            if (isAvailable && checkQuery(query)) {
                callSearch(query.trim());
            }
            return true;
        }
        return false;
    }

    /**
     * A null, empty or whitespace-only query such as "   " clears the list and shows the no-match
     * screen instead of searching.
     */
    private boolean checkQuery(String query) {
        if (StringUtils.isBlank(query)) {
            displaySearchResults(null, null);
            return false;
        }
        return true;
    }

    /**
     * One runnable is kept and only its query is swapped, so getRequest always returns the request
     * for the latest query.
     */
    private void callSearch(String query) {
        if (requestRunnable == null) {
            requestRunnable = new RequestRunnable(CloudServiceProvider.getCloudService(getContext()), query);
        } else {
            requestRunnable.setQuery(query);
        }
        requestRunnable.run();
        rootView.showProgress();
    }

    @Override
    public void onItemClick(int position) {
        textSearchControllerListener.onNotePreviewRequested(position);
    }

    private SingleClickListener getSingleClickListener() {
        return new SingleClickListener(v -> {
                int viewId = v.getId();
                if (viewId == R.id.text_search_message_action_button) {
                    textSearchControllerListener.onInkSpaceLoginRequested();
                } else if (viewId == R.id.text_search_toolbar_close) {
                    textSearchControllerListener.onCancel();
                } else if (viewId == R.id.text_search_toolbar_clear) {
                    rootView.clearSearch();
                    resultAdapter.clear();
                }
            return null;
        });
    }

    @Override
    protected void onRepeatableError() {
        rootView.showMessageScreen(R.string.hwr_error_dialog_title, R.string.hwr_error_dialog_message);
    }

    @Override
    protected Context getContext() {
        return rootView.getContext();
    }

    @Override
    protected Runnable getRequest() {
        return requestRunnable;
    }

    /**
     * searchResultsDisplayed stays false while the list is rebuilt. Non-empty results go to the
     * adapter and are counted in an analytics event, so 4 matching pages give a count of 4; null
     * or empty results show the no-match screen. In both cases the keywords and results are stored
     * for saveState.
     */
    private void displaySearchResults(final String[] keywords, final HashMap<String, String> results) {
        searchResultsDisplayed = false;
        rootView.hideNoMatchView();
        resultAdapter.clear();

        if (results != null && !results.isEmpty()) {
            setResults(keywords, results);
            firebaseAnalyticsUtils.makeContentSearchAnalyticsEvent("TextSearch", results.size());
        } else {
            rootView.showMessageScreen(R.string.tag_manager_no_match_title, R.string.text_search_no_match_sub_text);
        }

        setSearchResultState(keywords, results);
        searchResultsDisplayed = true;
    }

    /**
     * Removes every result whose key is not a group note page identifier, so keys {a, b, c} with
     * group pages {b} leave only b. Iterating over a copy of the key set lets entries be removed
     * from the map without a ConcurrentModificationException.
     */
    private void filterResults(HashMap<String, String> results) {
        Set<String> resultsIds = new HashSet<>(results.keySet());
        for (String pageIds : resultsIds) {
            if (!groupsNotesPageIds.contains(pageIds)) {
                results.remove(pageIds);
            }
        }
    }

    private void setSearchResultState(String[] keywords, HashMap<String, String> results) {
        searchResultState = new Bundle();
        searchResultState.putStringArray(KEY_STATE_KEYWORDS, keywords);
        searchResultState.putSerializable(KEY_STATE_RESULTS, results);
    }

    /**
     * The progress indicator shown by callSearch is hidden here, after the adapter receives the
     * results.
     */
    private void setResults(final String[] keywords, final HashMap<String, String> results) {
        resultAdapter.setSearchResults(keywords, results);
        rootView.hideProgress();
    }

    /**
     * The result bundle is null when search was unavailable at the last check.
     */
    public void saveState(Bundle outState) {
        outState.putBundle(KEY_STATE_VIEW_STATE, rootView.saveState());
        outState.putBundle(KEY_STATE_SEARCH_RESULT_BUNDLE, searchResultState);
    }

    /**
     * Redisplays the saved results only if the user is still logged in and online; the view's own
     * state is restored in every case, after the results.
     */
    public void restoreState(Bundle savedInstanceState) {
        searchResultsDisplayed = false;
        boolean isAvailable = verifySearchAvailable();
        if (isAvailable) {
            Bundle searchResultBundle = savedInstanceState.getBundle(KEY_STATE_SEARCH_RESULT_BUNDLE);
            if (searchResultBundle != null) {
                String[] keywords = searchResultBundle.getStringArray(KEY_STATE_KEYWORDS);
                // The results were stored with putSerializable as a HashMap, so this unchecked
                // cast matches what setSearchResultState wrote.
                HashMap<String, String> results = (HashMap<String, String>) searchResultBundle.getSerializable(KEY_STATE_RESULTS);
                displaySearchResults(keywords, results);
            }
        }
        searchResultsDisplayed = true;
        rootView.restoreState(savedInstanceState.getBundle(KEY_STATE_VIEW_STATE));
    }

    /**
     * Reruns the current search box text; a blank box shows the no-match screen at once.
     */
    public void refreshAdapter() {
        searchResultsDisplayed = false;
        String query = rootView.getSearchText();
        if (checkQuery(query)) {
            callSearch(query.trim());
        }
    }

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration", "RedundantFieldInitialization"})
    private class RequestRunnable implements Runnable {
        private CloudService cloudService;
        private String query;

        RequestRunnable(CloudService cloudService, String query) {
            this.cloudService = cloudService;
            this.query = query;
        }

        void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            cloudService.requestSearchText(query, new CloudService.SearchListener() {
                @Override
                public void onSearchSuccess(String query, HashMap<String, String> results) {

                    // If the search box was emptied before the response arrived, the results are
                    // dropped so that the no-match screen is shown.
                    if (rootView.getSearchView().getText().toString().isEmpty()) {
                        results = new  HashMap<>();
                    }
                    // Keywords are the query split on runs of whitespace, so "red  car" gives
                    // [red, car].
                    final String[] keywords = query.split("\\s+");

                    // Filtering happens before display, so the stored state also holds only group
                    // pages.
                    if (isSearchInGroups){
                        filterResults(results);
                    }
                    displaySearchResults(keywords, results);
                    setRequestHandled();
                }

                @Override
                public void onFailure(Throwable t) {
                    // Retried after 1 s up to three times, then the error message is shown.
                    onServerError();
                }
            });
        }
    }

    /**
     * Must be called before initialize, which is where the group page set is built.
     */
    public void setSearchInGroups(boolean searchInGroups) {
        isSearchInGroups = searchInGroups;
    }

    public boolean isSearchResultsDisplayed() {
        return searchResultsDisplayed;
    }
}
