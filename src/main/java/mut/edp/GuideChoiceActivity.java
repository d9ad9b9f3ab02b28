/*
 * Menu screen with four guide categories. Picking one opens GuideListActivity with that category
 * number (1–4) and the token this screen received in its own Intent. Back finishes this screen;
 * main also closes MonthlyTypeActivity.Instance when that reference is set. A single onClick
 * handles all six buttons by switching on the view id.
 */
package mut.edp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class GuideChoiceActivity extends Activity implements View.OnClickListener {

    private String m_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide_choice);

        Intent intent = getIntent();
        // This is null when the launching Intent has no "token" extra; it is forwarded unchanged.
        this.m_token = intent.getStringExtra("token");

        // 返回
        Button btn_fanhui = (Button) findViewById(R.id.btn_back);
        btn_fanhui.setOnClickListener(this);
        findViewById(R.id.btn_main).setOnClickListener(this);

        Button type1 = (Button) findViewById(R.id.btn_guide_type1);
        Button type2 = (Button) findViewById(R.id.btn_guide_type2);
        Button type3 = (Button) findViewById(R.id.btn_guide_type3);
        Button type4 = (Button) findViewById(R.id.btn_guide_type4);
        type1.setOnClickListener(this);
        type2.setOnClickListener(this);
        type3.setOnClickListener(this);
        type4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_main:
                NavigateToMain();
                break; // 退回到主菜单
            case R.id.btn_guide_type1:
                NavigateTo(1);
                break;
            case R.id.btn_guide_type2:
                NavigateTo(2);
                break;
            case R.id.btn_guide_type3:
                NavigateTo(3);
                break;
            case R.id.btn_guide_type4:
                NavigateTo(4);
                break;
            default:
                break;

        }

    }

    /**
     * startActivity is called on this activity, so no new-task flag is needed even though the
     * target is named through the application context.
     */
    void NavigateTo(int guideType) {
        Intent i = new Intent();
        i.setClass(this.getApplicationContext(), GuideListActivity.class);
        i.putExtra("type", guideType);
        i.putExtra("token", this.m_token);
        startActivity(i);
    }

    void NavigateToMain() {
        this.finish();
        // This screen finishes first, and close is called on MonthlyTypeActivity.Instance only
        // when that reference is non-null.
        if (MonthlyTypeActivity.Instance != null)
            MonthlyTypeActivity.Instance.close();
    }
}
