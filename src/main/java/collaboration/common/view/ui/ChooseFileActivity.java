/*
 * Lets the user browse folders under external storage and pick one file, returning its absolute
 * path as the "filePath" extra with RESULT_OK. filePath tracks the folder being listed, or the
 * file just tapped, and each move into or out of a folder swaps in a new FileAdapter built from
 * that folder's entries. The back control climbs one level at a time but stops at the storage
 * root. A chosen file larger than 10 MB closes the screen without setting a result, and a name
 * already in the caller's "fileNames" list goes through a dialog before it is returned.
 */
package collaboration.common.view.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.common.R;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;

import java.io.File;
import java.util.ArrayList;

public class ChooseFileActivity extends BaseActivity {
	
	private ListView fileTree;
	
	private TextView currentPath;
	
	private View backToForward;
	
	/**
	 * Path of the folder on screen, or of the file just tapped; the item click handler and the
	 * back handler both read and rewrite it.
	 */
	private String filePath;
	
	private ArrayList<String> fileNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.choose_file_view);
		
		AbTitleBar mAbTitleBar = this.getTitleBar();
    	mAbTitleBar.setTitleText(R.string.choose_file_title);
    	mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
    	mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
    	mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_bg));
    	mAbTitleBar.setTitleTextMargin(10, 0, 0, 0);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChooseFileActivity.this.onBackPressed();
			}
		});
        // Names of the files that already exist, used to ask before overwriting.
        fileNames = this.getIntent().getStringArrayListExtra("fileNames");
		fileTree = (ListView) this.findViewById(R.id.file_tree);
		currentPath = (TextView) this.findViewById(R.id.current_path);
		backToForward = this.findViewById(R.id.back_to_forward);
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		filePath = f.getAbsolutePath();
		File showFile = new File(filePath);
		currentPath.setText(filePath);
		// If the storage root is not a directory, the list gets no adapter and no click handler.
		if(showFile.isDirectory()){
			String[] paths = showFile.list();
			fileTree.setAdapter(new FileAdapter(this, filePath, paths));
			fileTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					FileAdapter adapter = (FileAdapter)fileTree.getAdapter();
					// Builds the tapped entry's path from the adapter's own folder, so it stays
					// correct after earlier moves up or down.
					filePath = adapter.rootPath + File.separator + adapter.getItem(i);
					File showFile = new File(filePath);
					if(showFile.isDirectory()){
						String[] paths = showFile.list();
						fileTree.setAdapter(new FileAdapter(ChooseFileActivity.this, filePath, paths));
					}else{
						File choosenFile = new File(filePath);
						// 10 * 1024 * 1024 = 10,485,760 bytes; a larger file ends the activity
						// with no result set.
						if(choosenFile.length() > 10 * 1024 * 1024){
							Toast.makeText(ChooseFileActivity.this, R.string.attachment_size_too_large, Toast.LENGTH_SHORT).show();
							ChooseFileActivity.this.finish();
						}else{
							if(isOverWrite(choosenFile.getName())){
								// On this branch the path is returned only from inside the
								// dialog's listener.
								DialogUtility.showAlertDialog(ChooseFileActivity.this, R.string.text_moss_file_down_is_over, R.string.text_moss_overwrite, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.putExtra("filePath", filePath);
										setResult(RESULT_OK, intent);
										ChooseFileActivity.this.finish();
									}
								});
							}else{
								Intent intent = new Intent();
								intent.putExtra("filePath", filePath);
								setResult(RESULT_OK, intent);
								ChooseFileActivity.this.finish();
							}
						}
					}
					currentPath.setText(filePath);
				}
			});
		}
		backToForward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// At the storage root the path is left unchanged, so the user cannot climb above
				// external storage.
				if(!filePath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
					String[] bcks = filePath.split(File.separator);
					int nameLength = 0;
					if(bcks.length > 0)
						nameLength = bcks[bcks.length - 1].length(); 
					// Drops the last segment and its separator: for /storage/emulated/0/Download
					// the last part is 8 characters, so 9 are cut, leaving /storage/emulated/0.
					filePath = filePath.substring(0, filePath.length() - nameLength - 1);
					File showFile = new File(filePath);
					if(showFile.isDirectory()){
						String[] paths = showFile.list();
						fileTree.setAdapter(new FileAdapter(ChooseFileActivity.this, filePath, paths));
					}
				}
				currentPath.setText(filePath);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Releases the view references and swaps in an empty layout before the base teardown runs.
		fileTree = null;
		currentPath = null;
		backToForward = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Exact, case-sensitive match of the bare file name against the caller's list; a missing or
	 * empty list means there is nothing to overwrite.
	 */
	public boolean isOverWrite(String fileName){
		if(fileNames == null || fileNames.size() == 0)
			return false;
		for(String f : fileNames){
			if(fileName.equals(f))
				return true;
		}
		return false;
	}
}
