/*
 * Shows the developer log file and lets the user delete it. onCreate hides the text view behind a
 * progress panel and starts LoadLogThread. That thread reads Constants.LOG_FILE_PATH line by line
 * into logBuffer, then posts LOG_LOAD_FINISH, or LOG_LOAD_ERROR on any exception. The handler
 * applies the result to the views and shows a no-log message when the text is empty or was
 * cleared. The clear button sets logCleared, replaces the text and deletes the file.
 */
package com.branerix.xm.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branerix.xm.android.common.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeveloperLogActivity extends BaseActivity implements View.OnClickListener {

    private TextView logView;
    private RelativeLayout logLoadProgress;

    /**
     * Message codes sent from the loader thread to loadHandler.
     */
    private final static int LOG_LOAD_FINISH = 1;
    private final static int LOG_LOAD_ERROR = -1;

    /**
     * Filled by the loader thread and read by the handler once LOG_LOAD_FINISH arrives.
     */
    private StringBuffer logBuffer;
    // Set by clear, so that a load still running shows the no-log message when it ends.
    private boolean logCleared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_developer_log);

        logView = (TextView) findViewById(R.id.log_textView);
        logView.setMovementMethod(new ScrollingMovementMethod());
        logView.setVisibility(View.GONE);
        logLoadProgress = (RelativeLayout) findViewById(R.id.log_load_progress);

        logBuffer = new StringBuffer();

        ImageButton backBtn = (ImageButton) findViewById(R.id.log_btn_back);
        backBtn.setOnClickListener(this);

        Button clearBtn = (Button) findViewById(R.id.log_btn_clear);
        clearBtn.setOnClickListener(this);

        new LoadLogThread().start();
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so the view updates here run on the UI thread.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOG_LOAD_FINISH:
                    String logStr = logCleared ? "" : logBuffer.toString();
                    // Whitespace-only content counts as empty; a file of blank lines, for example,
                    // shows the no-log message.
                    if (logStr.trim().length() > 0)
                        logView.setText(logStr.trim());
                    else
                        logView.setText(DeveloperLogActivity.this.getString(R.string.MSG_NO_DEVELOPER_LOG));

                    logView.setVisibility(View.VISIBLE);
                    logLoadProgress.setVisibility(View.GONE);
                    break;
                case LOG_LOAD_ERROR:
                    logView.setText(DeveloperLogActivity.this.getString(R.string.MSG_NO_DEVELOPER_LOG));
                    logView.setVisibility(View.VISIBLE);
                    logLoadProgress.setVisibility(View.GONE);
                    Toast.makeText(DeveloperLogActivity.this, DeveloperLogActivity.this.getString(R.string.MSG_DEVELOPER_LOG_LOAD_ERROR), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    public void sendMessage(int type) {
        Message msg = new Message();
        msg.what = type;
        loadHandler.sendMessage(msg);
    }

    class LoadLogThread extends Thread {
        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                File logfile = new File(Constants.LOG_FILE_PATH);
                // A missing or zero-length file is not an error: the thread still reports
                // LOG_LOAD_FINISH with an empty buffer.
                if (logfile.exists() && logfile.length() > 0) {
                    reader = new BufferedReader(new FileReader(logfile));
                    String tempString = null;
                    while ((tempString = reader.readLine()) != null) {
                        // readLine strips line endings, so a newline is added back after each
                        // line.
                        logBuffer.append(tempString + "\n");
                    }
                    reader.close();
                }
                sendMessage(LOG_LOAD_FINISH);
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage(LOG_LOAD_ERROR);
            } finally {
                // Closes the reader on the error path as well; a second close after the normal
                // close has no effect on a BufferedReader.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) { }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.log_btn_back:
                finish();
                break;
            case R.id.log_btn_clear:
                clearLogs();
                break;
        }

    }

    private void clearLogs() {
        // Set before the delete so that a load finishing later shows the no-log message instead of
        // text it had already buffered.
        logCleared = true;
        logView.setText(getString(R.string.MSG_NO_DEVELOPER_LOG));
        File logfile = new File(Constants.LOG_FILE_PATH);
        logfile.delete();
    }

}
