/*
 * Shows a web page full-screen in a WebView above a button bar, and reports the user's choice to
 * the launching activity through the result code. onCreate reads the URL and private flag from the
 * starting intent. createLayout then stacks the WebView, a one-dp divider and the button area in a
 * vertical LinearLayout. isPrivate must be set before createLayout, because createButtonLayout
 * reads it to choose the bar's height and buttons. In private mode CLOSE, ACCEPT and the dialog's
 * OPT OUT finish with RESULT_CANCELED, RESULT_FIRST_USER and RESULT_OK respectively; otherwise
 * only CLOSE exists. setFullScreen is reapplied on create, resume and focus regain.
 */
package com.zenvano.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class KiwiWebViewActivity extends Activity {
    /**
     * Intent extra holding the page to load; when it is absent, onCreate skips loadUrl and the
     * WebView stays blank.
     */
    public static final String EXTRA_URL = "url";
    /**
     * Boolean intent extra; when it is absent, onCreate reads false and the bar shows a single
     * CLOSE button.
     */
    public static final String PRIVATE = "is_private";
    private WebView webView;

    // Callback interface for web view events
    public interface WebViewCallback {
        void OnEvent(String eventName, String eventData);
    }

    private WebViewCallback mWebViewCallback;
    private LinearLayout mainButtonLayout;
    /**
     * Read once in onCreate before the layout is built; changing it later does not rebuild the
     * buttons.
     */
    private boolean isPrivate = false;
    /**
     * Assigned only in private mode, by createTopButtonArea, which must run before
     * createTopButtons adds children to it.
     */
    private LinearLayout topButtonLayout;

    @Override
    public void onBackPressed() {
        // Back first walks the page history. With no history, moveTaskToBack sends the task to the
        // background without finishing, so no result is set at that point.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen immersive
        setFullScreen();

        // Remove any system activity transitions
        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        isPrivate = intent.getBooleanExtra(PRIVATE, false);

        // createLayout assigns webView, so it must run before the loadUrl below, or webView would
        // still be null.
        createLayout();

        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void createLayout() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.WHITE); // Default white background

        createWebView(mainLayout);
        createDividerLine(mainLayout);
        createButtonLayout(mainLayout);

        setContentView(mainLayout);
    }

    private void createWebView(LinearLayout parent) {
        webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.WHITE); // Default white background for WebView
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        // Set layout weight to 1 to fill remaining space
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        webView.setLayoutParams(webViewParams);

        parent.addView(webView);
    }

    private void createDividerLine(LinearLayout parent) {
        View dividerLine = new View(this);

        // 转换为像素值
        int heightInPx = (int) (1 * getResources().getDisplayMetrics().density);

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightInPx);
        dividerLine.setLayoutParams(lineParams);
        dividerLine.setBackgroundColor(Color.LTGRAY);

        parent.addView(dividerLine);
    }

    private void createButtonLayout(LinearLayout parent) {
        mainButtonLayout = new LinearLayout(this);
        mainButtonLayout.setOrientation(LinearLayout.VERTICAL);

        // The private bar holds two rows, so it is taller. At density 2.0 this yields 240px for
        // private mode and 160px otherwise.
        int px = (int) ((isPrivate ? 120 : 80) * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams mainButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                px);

        mainButtonLayout.setLayoutParams(mainButtonParams);
        mainButtonLayout.setBackgroundColor(Color.WHITE); // Default button area background

        // The top row is added first, so CLOSE and ACCEPT sit above the opt-out link.
        if (isPrivate) {
            // Private mode: create two-level button layout
            createTopButtonArea();
            createBottomButtonArea();
        } else {
            // Non-private mode: create single CLOSE button
            createCloseButton();
        }

        parent.addView(mainButtonLayout);
    }

    private void createTopButtonArea() {
        topButtonLayout = new LinearLayout(this);
        topButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        topButtonLayout.setGravity(Gravity.CENTER);
        topButtonLayout.setBackgroundColor(Color.WHITE); // Default button area background

        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        topButtonLayout.setLayoutParams(topParams);

        createTopButtons();
        mainButtonLayout.addView(topButtonLayout);
    }

    private void createBottomButtonArea() {
        LinearLayout bottomButtonLayout = new LinearLayout(this);
        bottomButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomButtonLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        bottomButtonLayout.setLayoutParams(bottomParams);

        // Create "Don't sell my personal information" button with underline
        Button bottomButton = createButton("Don't sell my personal information", Color.WHITE);
        bottomButton.setTextColor(Color.parseColor("#777777"));
        bottomButton.setTextSize(16);

        // Set underline
        int paintFlags = bottomButton.getPaintFlags();
        // OR-ing in the underline keeps the paint flags the button already had.
        paintFlags |= android.graphics.Paint.UNDERLINE_TEXT_FLAG;
        bottomButton.setPaintFlags(paintFlags);

        // 转换为像素值 - 宽度240dp，高度40dp
        int buttonWidthInPx = (int) (240 * getResources().getDisplayMetrics().density);
        int buttonHeightInPx = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidthInPx, buttonHeightInPx);

        // 居中显示
        buttonParams.gravity = Gravity.CENTER;

        bottomButton.setLayoutParams(buttonParams);

        // Set click listener to show dialog
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptOutDialog();
            }
        });

        bottomButtonLayout.addView(bottomButton);
        mainButtonLayout.addView(bottomButtonLayout);
    }

    private void createCloseButton() {
        LinearLayout closeButtonLayout = new LinearLayout(this);
        closeButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        closeButtonLayout.setGravity(Gravity.CENTER);

        // The wrapper fills the whole 80dp bar, and its CENTER gravity places the 40dp button in
        // the middle both ways.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        closeButtonLayout.setLayoutParams(closeParams);

        // Create CLOSE button with light grey background
        Button closeButton = createButton("CLOSE", Color.parseColor("#eeeeee"));
        closeButton.setTextColor(Color.parseColor("#777777"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLOSE ends the screen with RESULT_CANCELED, the same code the private-mode CLOSE
                // uses.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // 转换为像素值 - 宽度140dp，高度40dp
        int buttonWidthInPx = (int) (140 * getResources().getDisplayMetrics().density);
        int buttonHeightInPx = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidthInPx, buttonHeightInPx);

        closeButton.setLayoutParams(buttonParams);

        closeButtonLayout.addView(closeButton);
        mainButtonLayout.addView(closeButtonLayout);
    }

    private void createTopButtons() {
        // Create CLOSE button with light grey background and dark grey text
        Button closeButton = createButton("CLOSE", Color.parseColor("#eeeeee"));
        closeButton.setTextColor(Color.parseColor("#777777"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Create ACCEPT button with green background, white text
        Button acceptButton = createButton("ACCEPT", Color.parseColor("#26AD5D"));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACCEPT uses RESULT_FIRST_USER, which keeps it distinct from both CLOSE
                // (RESULT_CANCELED) and the dialog's OPT OUT (RESULT_OK).
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });

        // 转换为像素值 - 宽度140dp，高度40dp
        int buttonWidthInPx = (int) (140 * getResources().getDisplayMetrics().density);
        int buttonHeightInPx = (int) (40 * getResources().getDisplayMetrics().density);

        // Set layout params for buttons with margins
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidthInPx, buttonHeightInPx);
        // One params object is shared by both buttons, so editing it changes both. These margins
        // are raw pixels, not dp, so the gap between the buttons varies with screen density.
        buttonParams.setMargins(20, 0, 20, 0);

        closeButton.setLayoutParams(buttonParams);
        acceptButton.setLayoutParams(buttonParams);

        topButtonLayout.addView(closeButton);
        topButtonLayout.addView(acceptButton);
    }

    /**
     * Builds a button with white 18sp text on a rounded background of the given color. Callers
     * whose background is light override the text color afterwards.
     */
    private Button createButton(String text, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(18);
        setButtonRoundCorner(button, color, 20); // Round corner and background color
        button.setGravity(Gravity.CENTER);

        return button;
    }

    private int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // Reduce brightness to 80%
        return Color.HSVToColor(hsv);
    }

    private void setButtonRoundCorner(Button button, int color, int radiusDp) {
        // 转换DP到像素
        int radiusInPx = (int) (radiusDp * getResources().getDisplayMetrics().density);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusInPx);
        // The GradientDrawable replaces the button's whole default background, including its
        // state-dependent appearance.
        button.setBackground(drawable);
    }

    private void showOptOutDialog() {
        // Create AlertDialog with custom layout, no title
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        // Create main container
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        // 转换为像素值
        int paddingHorizontal = (int) (24 * getResources().getDisplayMetrics().density);
        int paddingVertical = (int) (24 * getResources().getDisplayMetrics().density);
        int bottomPadding = (int) (16 * getResources().getDisplayMetrics().density);
        int titleBottomMargin = (int) (20 * getResources().getDisplayMetrics().density);
        int messageBottomMargin = (int) (24 * getResources().getDisplayMetrics().density);

        // Top and side padding are 24dp; bottom padding is only 16dp.
        dialogLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, bottomPadding);

        // Set complete background (entire dialog should be white)
        dialogLayout.setBackgroundColor(Color.WHITE);

        // Create title TextView - larger and centered
        TextView titleText = new TextView(this);
        titleText.setText("Opt out of the sale or sharing of personal information");
        titleText.setTextSize(18); // Larger title size
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(titleText.getTypeface(), android.graphics.Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, titleBottomMargin);
        titleText.setLayoutParams(titleParams);
        dialogLayout.addView(titleText);

        // Create message TextView - normal size, black text, with indentation
        TextView messageText = new TextView(this);
        // The leading spaces on each paragraph act as a first-line indent, and the newline
        // separates the two paragraphs.
        messageText.setText(
            "    We won't sell or share your personal information to inform the ads you see. However, you may still see interest-based ads if other companies have previously sold or shared your information, or while cached data is still active.\n" +
            "    Your opt-out choice takes effect only in regions with applicable privacy laws, such as Brazil, California and certain other U.S. states.");
        messageText.setTextSize(14); // Normal message size
        messageText.setTextColor(Color.BLACK);
        messageText.setLineSpacing(0, 1.2f); // Add some line spacing

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, 0, 0, messageBottomMargin);
        messageText.setLayoutParams(messageParams);
        dialogLayout.addView(messageText);

        // Create button layout (horizontal)
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 0, 0, 0);
        buttonLayout.setLayoutParams(buttonLayoutParams);

        // OPT OUT button with white background, dark grey text, and underline
        Button optOutButton = createDialogButton("OPT OUT", Color.WHITE);
        optOutButton.setTextColor(Color.parseColor("#777777"));
        // Add underline to OPT OUT button
        int paintFlags = optOutButton.getPaintFlags();
        paintFlags |= android.graphics.Paint.UNDERLINE_TEXT_FLAG;
        optOutButton.setPaintFlags(paintFlags);

        // DISMISS button with green background and white text
        Button dismissButton = createDialogButton("DISMISS", Color.parseColor("#26AD5D"));

        // Add margins between buttons
        int buttonMargin = (int) (10 * getResources().getDisplayMetrics().density);
        // Width 0 with weight 1 splits the row evenly between the two buttons. These params
        // replace the 120 by 40dp size set in createDialogButton, so the buttons' height becomes
        // wrap_content.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonParams.setMargins(buttonMargin, 0, buttonMargin, 0);
        optOutButton.setLayoutParams(buttonParams);
        dismissButton.setLayoutParams(buttonParams);

        buttonLayout.addView(optOutButton);
        buttonLayout.addView(dismissButton);
        dialogLayout.addView(buttonLayout);

        builder.setView(dialogLayout);

        // Create and set the dialog
        final AlertDialog dialog = builder.create();

        // Set button click listeners
        optOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OPT OUT shows the toast and dismisses the dialog before finishing with
                // RESULT_OK, so the dialog window is not left attached to a finishing activity.
                Toast.makeText(getApplicationContext(), "Opt-out saved. It may take time to fully update.", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DISMISS only closes the dialog. The activity keeps running and no result is set.
                dialog.dismiss();
            }
        });

        // requestFeature has to run before show, because window features cannot be requested once
        // the dialog's content is installed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Show dialog and set window size
        dialog.show();
        // The width is applied after show and fixed at 360dp (720px at density 2.0), while the
        // height wraps the content.
        dialog.getWindow().setLayout((int) (360 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a 120 by 40dp rounded button with white 16sp text. showOptOutDialog later replaces
     * these layout params with weighted ones.
     */
    private Button createDialogButton(String text, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE); // Default white text
        button.setTextSize(16);

        // Set round corner background with the given color
        setButtonRoundCorner(button, color, 20);

        // 转换为像素值
        int buttonWidthInPx = (int) (120 * getResources().getDisplayMetrics().density);
        int buttonHeightInPx = (int) (40 * getResources().getDisplayMetrics().density);

        // Set size 120dp x 40dp
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                buttonWidthInPx, buttonHeightInPx);

        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);

        return button;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, such as after the dialog closes or the system bars are swiped in,
        // reapplies the immersive flags so the bars hide again.
        if (hasFocus) {
            setFullScreen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Consumes the back key before the default handling and hands it to onBackPressed, which
        // walks the page history first; the key never reaches super.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFullScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove any system activity transitions
        overridePendingTransition(0, 0);
    }

    private void setFullScreen() {
        // Hide action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Set fullscreen window flags
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Handle notch display for API 28+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // On API 28 and above, short-edges mode lets content extend into a display cutout
            // along the short edges instead of being letterboxed below it.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
