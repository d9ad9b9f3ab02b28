/*
 * Holds shared settings (server endpoints, the guide page, page size and category field keys) and
 * builds a short list of recent years.
 */
package mut.edp;

public final class Constants {//无法被继承
    //服务器Url
    public static final String ServerBase = "http://stats.example/";
    //服务器地址
    public static final String ServerUri = ServerBase + "AppDataHandler.ashx";
    //指南页面
    public static final String FuncGuideView = "AppGuideView.aspx";
    //分页大小
    public static final Integer PageSize = 20;

    //region Category Parameter  分类查询参数
    public static final String CATEGORY_HEAD_COLUMN_ID = "";
    public static final String CATEGORY_HEAD_COLUMN_ENABLED = "isEnabled";
    public static final String CATEGORY_HEAD_COLUMN_NAME = "";
    public static final String CATEGORY_HEAD_COLUMN_ITEMS = "ItemList";

    public static final String CATEGORY_ITEM_COLUMN_CHECKED = "isChecked";
    public static final String CATEGORY_ITEM_COLUMN_NAME = "Name";
    public static final String CATEGORY_ITEM_COLUMN_VALUE = "Value";
    //endregion


    //获取今年及前六年的年份
    public static int[] getYearList() {
        // The array is newest first: for current year Y it holds {Y, Y-1, ..., Y-6}, seven entries
        // in all.
        int year = Method.getCurrentYear();

        return new int[]{year, year - 1, year - 2, year - 3, year - 4, year - 5, year - 6};
    }

}
