/*
 * Binds a list of maps into list rows that show a sequence number and a scrolling name, and
 * downloads a PDF when a name is tapped. Tapping a name reads that row's "Url" and "Name",
 * remembers them and starts a download into the app's private files directory. A cancelable
 * progress dialog is shared with the download task, and cancelling the dialog cancels that task.
 * The no-argument Download repeats the most recent tapped download.
 */
package mut.edp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MarqueeListAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity _page;
	private Context _context;
    private LayoutInflater _inflater;
    /**
     * Each map must hold "Seq" and "Name", and also "Url" for tapping; a missing key throws a
     * NullPointerException at toString.
     */
    private List<Map<String, Object>> _dataList;
    
    private String _url;
    private String _name;
    ProgressDialog _progressDialog;
    
	public MarqueeListAdapter(Activity page, Context context, List<Map<String, Object>> dataList){		
		this._page = page;
		this._dataList = dataList;
		this._context = context;
		this._inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return _dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return _dataList.get(position);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in the view tag, so findViewById runs only when a row is
		// first inflated.
		final MarqueeViewHolder holder;
		if (convertView == null) {
			holder = new MarqueeViewHolder();
			convertView = _inflater.inflate(R.layout.dqlist_item, null);
			holder.seqView = (TextView) convertView.findViewById(R.id.dqlist_item_textView1);
			holder.nameView = (MarqueeTextView) convertView.findViewById(R.id.dqlist_item_textView2);
			convertView.setTag(holder);
		} else {
			holder = (MarqueeViewHolder) convertView.getTag();
		}
	
		holder.seqView.setText(_dataList.get(position).get("Seq").toString());
		holder.nameView.setText(_dataList.get(position).get("Name").toString());
		// The listener and position tag are set on every bind because a recycled view may now show
		// a different row.
		holder.nameView.setClickable(true);
		holder.nameView.setOnClickListener(this);
		holder.nameView.setTag(position);
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// The tag holds the Integer position stored while binding, so one listener serves every
		// row.
		int position = Integer.parseInt(v.getTag().toString());
		String url = _dataList.get(position).get("Url").toString();
		String name = _dataList.get(position).get("Name").toString();
		// Kept so the no-argument Download can repeat this request.
		this._url = url;
		this._name = name;
		
		Download(url, name);
	}

	void Download(String url, String name) {
		File baseDir = _context.getFilesDir();
		// For a name "Report" this gives "<filesDir>/Report.pdf"; the name goes into the path
		// unchanged.
		String localFile = baseDir.getPath() + "/"+name+".pdf";
		File f = new File(localFile);
		// A name whose path resolves outside the files directory, such as one starting with "../",
		// ends the call with no download and no dialog.
		if (!isInsideDir(baseDir, f)) {
			return;
		}
        // Any earlier copy is removed before the task starts.
        if(f.exists()){
        	f.delete();
        }
        
	    _progressDialog = new ProgressDialog(_context);
	    _progressDialog.setMessage("正在加载: "+name);
	    _progressDialog.setIndeterminate(true);
	    _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    _progressDialog.setCancelable(true);
        // execute this when the downloader must be fired
	    final DownloadTask downloadTask = new DownloadTask(_context, localFile, _progressDialog);
	    downloadTask.execute(url);

	    // The listener is attached after execute; cancelling calls cancel(true), which may
	    // interrupt the running task.
	    _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	downloadTask.cancel(true);
	        }
	    });
	    
	}
	
	/**
	 * Before any row is tapped, both fields are still null.
	 */
	void Download() {
		Download(_url, _name);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the separator is appended so a sibling such
	 * as "files2" does not match "files". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
