/*
 * Caches one list row's sequence and name views so they are looked up only once.
 */
package mut.edp;

import android.widget.TextView;

class MarqueeViewHolder
{
	public TextView seqView;
	public MarqueeTextView nameView;
}
