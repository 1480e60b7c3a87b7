/*
 * Shows a bundled PDF asset whose base name comes from the intent extra "strFileName"; that name
 * is also used as the title. The viewer opens at page 0 with swiping disabled, annotations
 * rendered, a scroll handle and spacing between pages. Back closes the screen.
 */
package com.example.hlkradartool.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.hlkradartool.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

public class ShowPDFActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener, View.OnClickListener {

    private TextView tvBack;
    private TextView tvTitle;
    private String strFileName = "";
    private PDFView pdf1;
    private String file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pdf_activity);
        tvTitle = findViewById(R.id.tvTitle);
        strFileName = getIntent().getStringExtra("strFileName");
        tvTitle.setText(strFileName);
        pdf1 = findViewById(R.id.pdf1);

        // The extension is appended here, so a name "guide" loads the asset "guide.pdf"; the
        // builder registers this activity for load, page-change and page-error callbacks.
        pdf1.fromAsset(strFileName+".pdf")
                .defaultPage(0)
                .onPageChange(this)
                .enableSwipe(false)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)// in dp
                .onPageError(this)
                .load();

        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The builder's three callbacks, on load, page change and page error, take no action, so the
     * screen keeps whatever the library draws.
     */
    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View v) {

    }
}
