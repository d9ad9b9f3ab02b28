/*
 * Shows one of two detail screens chosen from Intent extras: an enterprise's registration record,
 * or a report table split into a header grid and a data grid. onCreate reads all extras first,
 * then calls setepDetail when "detail" equals "eqDetail" and setpqDetail otherwise; each method
 * sets its own layout. On both screens the back button finishes this activity, and the main button
 * also finishes DataQueryActivity.instance.
 */
package mut.edp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EnterpriseActivity extends Activity {
    private Context m_context;
    LayoutInflater m_Inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.m_context = this;
        m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        // A missing flag defaults to 1, which shows only the basic fields; a value of 2 adds the
        // three-year income and revenue section.
        int flag = intent.getIntExtra("flag", 1);
        String eName = getIntent().getStringExtra("eName");

        Enterprise ep = (Enterprise) getIntent().getSerializableExtra("Enterprise");
        int isTenThousand = getIntent().getIntExtra("IsShowTenThousand", 0);

        String detail = getIntent().getStringExtra("detail");
        Report pq = (Report) getIntent().getSerializableExtra("Report");
        String pName = getIntent().getStringExtra("pName");

        // With the constant on the left, a missing "detail" extra (null) goes to the report branch
        // without throwing.
        if ("eqDetail".equals(detail)) {
            setepDetail(flag, ep, eName, isTenThousand);
        } else {
            // In this branch the "Report" extra must be present, because setpqDetail reads its
            // fields straight away.
            setpqDetail(pq, pName);
        }
    }

    /**
     * ep must be non-null because its fields are read directly. A null string field simply shows
     * as empty text.
     */
    public void setepDetail(int flag, Enterprise ep, String eName, int IsShowTenThousand) {
        this.setContentView(R.layout.enterprise_info);
        findViewById(R.id.btn_ei_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterpriseActivity.this.finish();
            }
        });

        findViewById(R.id.btn_ei_main).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EnterpriseActivity.this.finish();
                // DataQueryActivity.instance must be set when this button is pressed, because
                // finish is called on it without a null check.
                DataQueryActivity.instance.finish();
            }
        });

        TextView tv_eName = (TextView) findViewById(R.id.eInfo_name);
        tv_eName.setText(eName);
        TextView tv_eInfo_presonCode = (TextView) findViewById(R.id.tv_eInfo_presonCode);
        TextView tv_eInfo_person = (TextView) findViewById(R.id.tv_eInfo_person);
        TextView tv_eInfo_address = (TextView) findViewById(R.id.tv_eInfo_address);
        TextView tv_eInfo_trade = (TextView) findViewById(R.id.tv_eInfo_trade);
        TextView tv_eInfo_tradeCode = (TextView) findViewById(R.id.tv_eInfo_tradeCode);
        TextView tv_eInfo_reType = (TextView) findViewById(R.id.tv_eInfo_reType);
        TextView tv_eInfo_reTime = (TextView) findViewById(R.id.tv_eInfo_reTime);
        TextView tv_eInfo_bolvalue_1 = (TextView) findViewById(R.id.tv_eInfo_bolvalue_1);
        TextView tv_eInfo_bolvalue_2 = (TextView) findViewById(R.id.tv_eInfo_bolvalue_2);
        TextView tv_eInfo_bolvalue_3 = (TextView) findViewById(R.id.tv_eInfo_bolvalue_3);
        TextView tv_eInfo_bolvalue_4 = (TextView) findViewById(R.id.tv_eInfo_bolvalue_4);
        TextView tv_eInfo_bolvalue_5 = (TextView) findViewById(R.id.tv_eInfo_bolvalue_5);
        TextView tv_eInfo_bolvalue_6 = (TextView) findViewById(R.id.tv_eInfo_bolvalue_6);
        TextView tv_eInfo_code = (TextView) findViewById(R.id.tv_eInfo_code);

        tv_eInfo_presonCode.setText(ep.LegalCode);
        tv_eInfo_person.setText(ep.EnterpriceMan);
        tv_eInfo_address.setText(ep.Address);
        tv_eInfo_trade.setText(ep.TradeName);
        tv_eInfo_tradeCode.setText(ep.TradeCode);
        tv_eInfo_reType.setText(ep.Register);
        tv_eInfo_reTime.setText(ep.RegTime);

        TextView tv_eInfo_Industry = (TextView) findViewById(R.id.tv_eInfo_Industry);
        tv_eInfo_Industry.setText(ep.Industry);
        // The six yes/no attributes fill slots 1–6 in this fixed order, each passed through
        // booleanToString.
        tv_eInfo_bolvalue_1.setText(booleanToString(ep.E5050));
        tv_eInfo_bolvalue_2.setText(booleanToString(ep.HighNew));
        tv_eInfo_bolvalue_3.setText(booleanToString(ep.Market));
        tv_eInfo_bolvalue_4.setText(booleanToString(ep.Chamois));
        tv_eInfo_bolvalue_5.setText(booleanToString(ep.Student));
        tv_eInfo_bolvalue_6.setText(booleanToString(ep.Hang));
        tv_eInfo_code.setText(ep.Code);
        // Only flag 2 reveals the extra section, whose views stay hidden otherwise.
        if (flag == 2) {
            findViewById(R.id.flag_eInfo_other_Info).setVisibility(View.VISIBLE);

            TextView tv_ei_15 = (TextView) findViewById(R.id.tv_ei_15);
            TextView tv_ei_16 = (TextView) findViewById(R.id.tv_ei_16);
            TextView tv_ei_17 = (TextView) findViewById(R.id.tv_ei_17);
            TextView tv_ei_18 = (TextView) findViewById(R.id.tv_ei_18);
            TextView tv_ei_19 = (TextView) findViewById(R.id.tv_ei_19);
            TextView tv_ei_20 = (TextView) findViewById(R.id.tv_ei_20);
            TextView tv_ei_21 = (TextView) findViewById(R.id.tv_ei_21);
            TextView tv_ei_22 = (TextView) findViewById(R.id.tv_ei_22);
            TextView tv_ei_23 = (TextView) findViewById(R.id.tv_ei_23);
            TextView tv_ei_24 = (TextView) findViewById(R.id.tv_ei_24);
            TextView tv_ei_25 = (TextView) findViewById(R.id.tv_ei_25);
            TextView tv_ei_26 = (TextView) findViewById(R.id.tv_ei_26);
            // The labels count back from the current year Y: views 15, 17 and 19 (income) and 21,
            // 23 and 25 (revenue) each read Y-1, Y-2 and Y-3.
            int currentYear = getCurrentYear();
            tv_ei_15.setText(String.valueOf(currentYear - 1) + "年:");
            tv_ei_17.setText(String.valueOf(currentYear - 2) + "年:");
            tv_ei_19.setText(String.valueOf(currentYear - 3) + "年:");
            tv_ei_21.setText(String.valueOf(currentYear - 1) + "年:");
            tv_ei_23.setText(String.valueOf(currentYear - 2) + "年:");
            tv_ei_25.setText(String.valueOf(currentYear - 3) + "年:");

            // A non-null list must hold at least three entries, or get throws
            // IndexOutOfBoundsException. A null list leaves the value views as the layout defines
            // them.
            if (ep.Income != null) {
                tv_ei_16.setText(ep.Income.get(0).toString());
                tv_ei_18.setText(ep.Income.get(1).toString());
                tv_ei_20.setText(ep.Income.get(2).toString());
            }
            if (ep.Revenue != null) {
                tv_ei_22.setText(ep.Revenue.get(0).toString());
                tv_ei_24.setText(ep.Revenue.get(1).toString());
                tv_ei_26.setText(ep.Revenue.get(2).toString());
            }
        }
    }

    /**
     * Builds flat lists of header names and cell texts and tracks the longest trimmed text
     * (headers included) to pick a cell layout. pq and its ColumnDefineList and RowList must be
     * non-null.
     */
    public void setpqDetail(Report pq, String pName) {
        List<String> names = new ArrayList<String>();
        List<String> infos = new ArrayList<String>();
        int columnCount = pq.ColumnDefineList.size();
        int maxLength = 0;
        for (int i = 0; i < columnCount; i++) {
            String pqTemp = pq.ColumnDefineList.get(i);
            pqTemp = pqTemp.trim();
            names.add(pqTemp);
            if (pqTemp.length() > maxLength)
                maxLength = pqTemp.length();
        }
        // Each row adds exactly columnCount cells: missing trailing cells become "-----" and extra
        // cells are ignored, so the flat list wraps into correct columns. For example, 3 columns
        // and a row of two values give v1, v2, "-----".
        for (int i = 0; i < pq.RowList.size(); i++) {
            RowData rowData = pq.RowList.get(i);
            for (int j = 0; j < columnCount; j++) {
                if (j < rowData.RowData.size()) {
                    String pqTemp = rowData.RowData.get(j);
                    pqTemp = pqTemp.trim();
                    infos.add(pqTemp);
                    if (pqTemp.length() > maxLength)
                        maxLength = pqTemp.length();
                } else
                    infos.add("-----");
            }
        }

        // The empty array only fixes the element type, since toArray allocates a correctly sized
        // array when the given one is too small.
        String[] n = new String[]{};
        this.setContentView(R.layout.report_info);

        findViewById(R.id.btn_pInfo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterpriseActivity.this.finish();
            }
        });
        findViewById(R.id.btn_pInfo_main).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EnterpriseActivity.this.finish();
                DataQueryActivity.instance.finish();
            }
        });

        TextView tv_pName = (TextView) findViewById(R.id.eInfo_name);
        tv_pName.setText(pName);

        ArrayAdapter<String> adapt;
        ArrayAdapter<String> adapt2;

        // 表头
        GridView gridView2 = (GridView) findViewById(R.id.pInfo_gridView2);
        // Both grids use the same column count, so header cells line up above their data columns.
        gridView2.setNumColumns(columnCount);

        // 数据行
        GridView gridView = (GridView) findViewById(R.id.pInfo_gridView1);
        gridView.setNumColumns(columnCount);

        // 列数较多且内容较长时使用加宽的单元格布局
        if (columnCount == 4 && maxLength > 18 || (columnCount > 4 && columnCount < 7
                && maxLength > 12)) {
            adapt = new ArrayAdapter<String>(m_context, R.layout.grid_item_add_2, names.toArray(n));
            adapt2 = new ArrayAdapter<String>(m_context, R.layout.grid_item_add, infos.toArray(n));
        } else{
            adapt = new ArrayAdapter<String>(m_context, R.layout.grid_item_2, names.toArray(n));
            adapt2 = new ArrayAdapter<String>(m_context, R.layout.grid_item, infos.toArray(n));
        }
        gridView2.setAdapter(adapt);
        gridView.setAdapter(adapt2);
    }

    /**
     * Gives the year from the device clock in the default time zone.
     */
    public int getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Turns true into "是" (yes) and false into "否" (no) for the attribute fields.
     */
    public String booleanToString(boolean flag) {
        return flag ? "是" : "否";
    }
}
