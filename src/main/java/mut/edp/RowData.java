/*
 * One serializable row, with its string values in a public mutable list.
 */
package mut.edp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowData implements Serializable {
	public List<String> RowData = new ArrayList<String>();
}
