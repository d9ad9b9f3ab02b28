/*
 * Serializable table of string column entries and rows, held in public mutable lists.
 */
package mut.edp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Report implements Serializable {
	public List<String> ColumnDefineList = new ArrayList<String>();
	public List<RowData> RowList = new ArrayList<RowData>();
}
