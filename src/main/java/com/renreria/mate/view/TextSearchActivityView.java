/*
 * Text search screen built on a toolbar view. It has a search field with a clear button in the
 * toolbar, a progress bar, a results list and a message area with an optional action button. The
 * owner supplies click and editor-action delegates and switches the screen between progress,
 * message, expired-session and results states with the show methods. It can also save and restore
 * the query and keyboard state across recreation. All views are looked up in onFinishInflate, so
 * every method needs that to have run.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.R;
import com.renreria.mate.adapter.TextSearchResultAdapter;

public class TextSearchActivityView extends ToolbarView {

    /**
     * Bundle keys used by saveState and restoreState.
     */
    private static final String STATE_KEY_SEARCH = "search";
    private static final String STATE_KEY_LIST = "list";
    private static final String STATE_KEY_KEYBOARD_VISIBLE = "keyboardVisible";

    private ProgressBar progress;
    private EditText searchView;
    private View clearSearch;
    private RecyclerView list;
    /**
     * Kept so showNoAccountScreen can reattach it to the action button that showMessageScreen
     * detaches.
     */
    private View.OnClickListener clickDelegate;
    private View messageContainer;

    /**
     * Shows the clear button only while the field holds text; emptying the field therefore hides
     * it.
     */
    private TextWatcher iconTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged (CharSequence charSequence, int start, int count, int after) {
            // Empty on purpose
        }

        @Override
        public void onTextChanged (CharSequence charSequence, int start, int before, int count) {
            if (charSequence != null && charSequence.length() > 0) {
                clearSearch.setVisibility(VISIBLE);
            }
            else {
                clearSearch.setVisibility(GONE);
            }
        }

        @Override
        public void afterTextChanged (Editable editable) {
            // Empty on purpose
        }
    };

    public TextSearchActivityView(Context context) {
        super(context);
    }

    public TextSearchActivityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSearchActivityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextSearchActivityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The toolbar layout is inflated first because the search field and clear button looked up
        // below live inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_layout_text_search, getToolbar(), true);

        progress = findViewById(R.id.text_search_progress);
        searchView = findViewById(R.id.text_search_toolbar_search_view);
        clearSearch = findViewById(R.id.text_search_toolbar_clear);
        messageContainer = findViewById(R.id.text_search_message_container);
        list = findViewById(R.id.text_search_results_list);

        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        searchView.addTextChangedListener(iconTextWatcher);
    }

    public void delegateClickHandling(View.OnClickListener delegate) {
        this.clickDelegate = delegate;
        setToolbarItemsListener(delegate);
        findViewById(R.id.text_search_message_action_button).setOnClickListener(delegate);
    }

    public void delegateSearchHandling(TextView.OnEditorActionListener delegate) {
        searchView.setOnEditorActionListener(delegate);
    }

    public RecyclerView getRecyclerView() {
        return list;
    }

    /**
     * A plain message with no action: the action button is hidden and its listener removed.
     */
    public void showMessageScreen(@StringRes int title, @StringRes int message) {
        hideProgress();
        messageContainer.setVisibility(VISIBLE);
        ((TextView)findViewById(R.id.text_search_message_header)).setText(title);
        ((TextView)findViewById(R.id.text_search_message_text)).setText(message);
        Button actionButton = findViewById(R.id.text_search_message_action_button);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
    }

    /**
     * Fills the message area for an expired session and shows a login button wired to the stored
     * click delegate; the container's visibility is left as it is.
     */
    public void showNoAccountScreen() {
        hideProgress();
        ((TextView)findViewById(R.id.text_search_message_header)).setText(R.string.dialog_session_expired_title);
        ((TextView)findViewById(R.id.text_search_message_text)).setText(R.string.dialog_session_expired_description);
        Button actionButton = findViewById(R.id.text_search_message_action_button);
        actionButton.setText(R.string.text_search_login_action_button_label);
        actionButton.setVisibility(VISIBLE);
        actionButton.setOnClickListener(clickDelegate);
    }

    public void showSearchResultsScreen(TextSearchResultAdapter adapter) {
        hideProgress();
        // The list is looked up again and given a fresh vertical layout manager before the adapter
        // is set.
        RecyclerView list = findViewById(R.id.text_search_results_list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);
    }

    public EditText getSearchView() {
        return searchView;
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    /**
     * Reading the query also drops focus from the field and hides the keyboard.
     */
    public String getSearchText() {
        setSearchFieldFocus(false);
        return searchView.getText().toString();
    }

    public void setSearchFieldFocus(boolean focus) {
        if (focus) {
            searchView.requestFocus();
        }
        else {
            // Hides the keyboard, then moves focus to this view before the field gives it up.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            requestFocus();
            searchView.clearFocus();
        }
    }

    /**
     * Focuses the field, opens the keyboard and empties the text, which also hides the clear
     * button through the text watcher. The cursor is then made visible again.
     */
    public void clearSearch() {
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);
        setSearchFieldFocus(true);
        searchView.setText(null);
        searchView.setCursorVisible(true);
    }

    public void hideNoMatchView() {
        messageContainer.setVisibility(GONE);
    }

    public Bundle saveState() {
        Bundle outState = new Bundle();
        outState.putParcelable(STATE_KEY_SEARCH, searchView.onSaveInstanceState());
        // Cursor visibility is what gets saved as the keyboard flag.
        outState.putBoolean(STATE_KEY_KEYBOARD_VISIBLE, searchView.isCursorVisible());
        return outState;
    }

    /**
     * Expects a bundle from saveState. After the text is restored, a false or absent keyboard flag
     * drops focus and hides the keyboard.
     */
    public void restoreState(Bundle savedInstanceState) {
        searchView.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_KEY_SEARCH));
        if (!savedInstanceState.getBoolean(STATE_KEY_KEYBOARD_VISIBLE, false)) {
            setSearchFieldFocus(false);
        }
    }

}
