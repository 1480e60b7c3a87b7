/*
 * Shows a vertical list of two help-document titles taken from string resources. Tapping an entry
 * opens ShowPDFActivity with that title as the "strFileName" extra, and the back text closes the
 * screen.
 */
package com.example.hlkradartool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.adapter.PDFInfoListAdapter;

import java.util.ArrayList;

public class HelperInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_info);
        tvBack = findViewById(R.id.tvBack);
        rvVersionInfo = findViewById(R.id.rvVersionInfo);
        // Adding order sets list positions, so position 0 is the first title added.
        titleList.add(getString(R.string.chuankou_tongxun_xieyi));
        titleList.add(getString(R.string.shoushi_shibie_shuomingshu));
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pdfInfoListAdapter = new PDFInfoListAdapter(titleList, this, new PDFInfoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String strFileName = titleList.get(position);
                // An empty title opens nothing.
                if (!strFileName.equals("")){
                    startActivity(new Intent(mContext, ShowPDFActivity.class)
                            .putExtra("strFileName", strFileName));
                }
            }
        });
        rvVersionInfo.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false));
        rvVersionInfo.setAdapter(pdfInfoListAdapter);
        rvVersionInfo.setItemAnimator(new DefaultItemAnimator());
    }

    private TextView tvBack; //返回

    private RecyclerView rvVersionInfo;
    private PDFInfoListAdapter pdfInfoListAdapter;
    private ArrayList<String> titleList = new ArrayList<>(); //帮助文档列表

}
