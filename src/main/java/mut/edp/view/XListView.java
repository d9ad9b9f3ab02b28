/*
 * Turns a footer tap, or a scroll that stops with the footer in view, into one onLoadMore call,
 * and blocks further calls until stopLoadMore or setPullLoadEnable clears the loading flag.
 * Loading starts only while a listener is set and the footer content is visible, and that content
 * is hidden until setPullLoadEnable(true). onRefresh is never called from here.
 */
package mut.edp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import mut.edp.R;

/**
 * 带表头和“加载更多”表尾的ListView：表尾被点击或列表滚动到底时调用onLoadMore()，
 * 直到stopLoadMore()前显示加载状态。表头占位置0，点击的位置需减1。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mHeaderContent;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable; it keeps repeated taps or
	 * scroll stops from firing onLoadMore twice.
	 */
	private boolean mPullLoading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		// The header is added as not selectable, yet it still counts in the adapter.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		addFooterView(footer, null, false);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Registered through super; a later external setOnScrollListener would replace this
		// listener and stop loading on scroll.
		super.setOnScrollListener(this);
		setPullRefreshEnable(true);
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		// Also drops any running load state without calling the listener.
		mPullLoading = false;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopRefresh() {
		// 本列表不发起下拉刷新，无状态可复原
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	private void startLoadMore() {
		if (mPullLoading || mListener == null || mFooterContent.getVisibility() != View.VISIBLE) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_ready);
		mListener.onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滚动停在列表末尾时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// getCount includes header and footer, so with 20 rows the count is 22 and position 21
			// is the footer; only a settled scroll counts, not every frame of a fling.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
