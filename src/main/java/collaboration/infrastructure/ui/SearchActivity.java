/*
 * Runs the directory search screen: the keyword box, the history list under it, and the hand-off
 * to the result page. Each text change and each return to the screen rebuilds the history list
 * from DirectorySearchHistoryHelper for the current text. Every way of searching goes through
 * search, which checks, stores and forwards the keyword.
 */
package collaboration.infrastructure.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;

/**
 * Directory search: a keyword field over the earlier keywords that contain what is typed. Searching
 * (or tapping an earlier keyword) stores the keyword and opens ResultDirectoryActivity.
 */
public class SearchActivity extends BaseActivity {
	private EditText keyword;
	private ListView history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_directory_search);
		AbTitleBar titleBar = getTitleBar();
		titleBar.setTitleText(R.string.directory_search_title);
		titleBar.setLogo(R.drawable.btn_iface_selector);
		titleBar.setLogoLine(R.drawable.actionbar_line);
		titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
		titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		keyword = (EditText) findViewById(R.id.search_keyword);
		history = (ListView) findViewById(R.id.history);
		history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A history row searches its stored keyword directly, whatever is in the box.
				search((String) parent.getItemAtPosition(position));
			}
		});
		keyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showHistory();
			}
		});
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action is treated as a search and consumed by returning true,
				// whatever key or action sent it.
				search(keyword.getText().toString());
				return true;
			}
		});
		keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(keyword.getText().toString());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on return, so a keyword stored by the last search appears when the
		// user comes back from the result page.
		showHistory();
	}

	private void showHistory() {
		// A new adapter is built on each call rather than updating the old one.
		history.setAdapter(new ArrayAdapter<String>(this, R.layout.search_history_list_item, R.id.text,
				DirectorySearchHistoryHelper.getInstance(this).loadTopTenKey(keyword.getText().toString())));
	}

	private void search(String key) {
		// Blank keywords only show a prompt; they are neither stored nor searched.
		if (key.trim().isEmpty()) {
			showToast(R.string.input_search_key);
			return;
		}
		// History keeps the keyword as typed, while the result page gets it trimmed: "  zhang " is
		// stored with its spaces and searched as "zhang".
		DirectorySearchHistoryHelper.getInstance(this).addKey(key);
		Intent intent = new Intent(this, ResultDirectoryActivity.class);
		intent.putExtra("Keyword", key.trim());
		startActivity(intent);
	}
}
