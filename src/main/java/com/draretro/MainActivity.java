/*
 * Runs a calculator screen whose keypad taps in onClick and longClickListener build an expression
 * string in expressionText. Binary operators " + ", " − " and " × " are inserted with spaces; "/",
 * "%", "√" and brackets are not. Every change to that text runs the TextWatcher installed in
 * onCreate, which rereads lastChar and secondLastChar, recounts brackets, enables or disables
 * keys, starts an EvaluateTask, shows the result field through showResult and resizes the text.
 * History entries are kept as a JSON array under "PREVIOUS_CALCULATION" in the default
 * SharedPreferences; saveCalculation and onHistoryDelete rewrite it through saveHistory, which
 * refreshes the RecyclerView through setupMemoryList. A sliding panel reveals that list through
 * toggleMemory, the static FlingListener and onHistoryClick, and all of them keep memoryOpen in
 * step with the panel's position.
 */
package com.draretro;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import calculator.core.ActivityRelauncher;
import calculator.core.ClosedBracketScroller;
import calculator.core.EvaluateTask;
import calculator.core.HistoryAdapter;
import calculator.core.HistoryClickListener;
import calculator.core.HistoryEntry;
import calculator.core.MainActivityHandle;
import calculator.core.UnclosedBracketScroller;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements HistoryClickListener, HistoryAdapter.DeleteListener {
    /**
     * 1 while the dark theme is active and 0 for the light one; onCreate sets it from the
     * "THEME_IS_LIGHT" preference and the theme button flips it.
     */
    public static int isDarkTheme;
    public TextView bigText;
    public EditText expressionText;
    public Button decimalButton, addButton, subtractButton, multiplyButton, divideButton, percentageButton, squareRootButton,
            openBracketButton, closeBracketButton, equalButton, themeButton;
    public ImageButton deleteButton;
    /**
     * Value passed to showResult on each text change; within this file it is written only when a
     * long press on delete resets it to 0.
     */
    public double result;
    public int screenHeight, screenWidth;
    /**
     * decimalEntered is true when the number being typed already has a '.'; lastWasDelete is true
     * only right after a delete tap and drives the hint counter; memoryOpen records whether the
     * history panel is slid open.
     */
    public boolean decimalEntered = false, equalEnabled, zeroHeld, lastWasDelete = false, memoryOpen = false;
    /**
     * '\n' means no character has been read yet; both this and secondLastChar keep their old
     * values when the expression is empty, and secondLastChar also keeps its old value when the
     * expression has one character.
     */
    public char lastChar = '\n';
    public char secondLastChar = '\n';
    /**
     * The bracket counts are rebuilt from zero on every text change. textSize holds the last size
     * animated to, so the next animation starts from the size on screen; 80 matches the first
     * tier's short-text size.
     */
    public int openBracketCount, closeBracketCount, textSize = 80;
    /**
     * Despite its name this counts consecutive delete taps, not long presses; onClick shows a hint
     * when it reaches 4.
     */
    public int longPressCount;
    /**
     * Captured after the first layout and used as the closed positions by every path that slides
     * the panel and the list back.
     */
    public float panelDefaultY, memoryListDefaultY;
    public View panelView, illustrationView;
    public ImageView chevronView;
    public ScrollView scrollView;
    public HorizontalScrollView bracketScrollView;
    public RecyclerView memoryList;
    public HistoryAdapter memoryAdapter;
    /**
     * The listener and detector receive every touch on panelView through the touch listener set in
     * onCreate.
     */
    public FlingListener flingListener;
    public GestureDetectorCompat gestureDetector;
    /**
     * Played by the zero and delete long presses and released in onDestroy.
     */
    public MediaPlayer clickSound;

    /**
     * Clicking a history entry loads it and closes the panel. bigText is written first, but
     * setText on expressionText then runs the watcher, whose showResult call rewrites bigText from
     * the result field.
     */
    @Override
    public void onHistoryClick(HistoryEntry historyEntry) {
        bigText.setText(historyEntry.result);
        expressionText.setText(historyEntry.expression);
        panelView.animate().y(panelDefaultY).setDuration(300).start();
        memoryList.animate().y(memoryListDefaultY).setDuration(300).start();
        chevronView.setRotationX(0);
        memoryOpen = false;
    }


    /**
     * Applies the saved theme, finds the views, sets the starting key states, installs the text
     * watcher and touch handling, loads the stored history and finally applies any state passed in
     * the Intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the light theme is used until the preference has been written.
        boolean isLightTheme = sharedPreferences.getBoolean("THEME_IS_LIGHT", true);
        isDarkTheme = isLightTheme?0:1;

        // setTheme has to run before setContentView for the inflated views to take the theme's
        // attributes.
        setTheme(isLightTheme ? R.style.LightTheme : R.style.DarkTheme);

        // Missing extras give false and null. They are applied only at the end of onCreate, after
        // the watcher and the history list exist, so that restoring the expression recomputes the
        // key states.
        boolean chevronIsUp = intent.getBooleanExtra("CHEVRON_IS_UP", false);
        String hisExp = intent.getStringExtra("EXPRESSION_TEXT");
        String hisRes = intent.getStringExtra("RESULT");

        setContentView(R.layout.calculator_ui_responsive);


        bigText = findViewById(R.id.big_text);
        expressionText = findViewById(R.id.expression_text);

        illustrationView = findViewById(R.id.illustration);

        Button zeroButton = findViewById(R.id.button_zero);
        Button oneButton = findViewById(R.id.button_one);
        Button twoButton = findViewById(R.id.button_two);
        Button threeButton = findViewById(R.id.button_three);
        Button fourButton = findViewById(R.id.button_four);
        Button fiveButton = findViewById(R.id.button_five);
        Button sixButton = findViewById(R.id.button_six);
        Button sevenButton = findViewById(R.id.button_seven);
        Button eightButton = findViewById(R.id.button_eight);
        Button nineButton = findViewById(R.id.button_nine);

        decimalButton = findViewById(R.id.button_decimal);
        deleteButton = findViewById(R.id.button_delete);
        addButton = findViewById(R.id.button_add);
        subtractButton = findViewById(R.id.button_subtract);
        multiplyButton = findViewById(R.id.button_multiply);
        divideButton = findViewById(R.id.button_divide);
        percentageButton = findViewById(R.id.button_percentage);
        squareRootButton = findViewById(R.id.button_squareroot);
        openBracketButton = findViewById(R.id.button_open_bracket);
        closeBracketButton = findViewById(R.id.button_close_bracket);
        scrollView = findViewById(R.id.scrollView);
        bracketScrollView = findViewById(R.id.bracket);
        equalButton = findViewById(R.id.button_equal);
        themeButton = findViewById(R.id.theme_button);
        panelView = findViewById(R.id.constraintLayout);
        findViewById(R.id.keypad);
        memoryList = findViewById(R.id.memory_list);
        chevronView = findViewById(R.id.chevron);

        // Matches the starting expression "0": keys that need a left operand, delete and "=" start
        // disabled, while subtract, square root, brackets and the decimal point stay usable.
        addButton.setBackgroundResource(R.drawable.plus_deactivated);
        buttonDisabled(addButton);
        multiplyButton.setBackgroundResource(R.drawable.multiply_deactivated);
        buttonDisabled(multiplyButton);
        divideButton.setBackgroundResource(R.drawable.divide_deactivated);
        buttonDisabled(divideButton);
        percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
        buttonDisabled(percentageButton);
        deleteButton.setBackgroundResource(R.drawable.backspace_deactivated);
        buttonDisabled(deleteButton);
        equalButton.setBackgroundResource(R.drawable.equal_deactivated);
        buttonDisabled(equalButton);

        // These run before the watcher is added further down, so they do not trigger it; the
        // starting key states come only from the calls above.
        bigText.setText("");
        expressionText.setText("0");
        expressionText.isSelected();
        // With no ellipsize mode, a long result is not cut short with an ellipsis.
        bigText.setEllipsize(null);

        clickSound = MediaPlayer.create(this,R.raw.key_click);

        // Both runnables are posted together, so their delays count from about the same moment:
        // the view scrolls to y 500 about one second after posting and back to the top about 0.6
        // seconds later.
        Runnable scrollDown = new Runnable() {
            @Override
            public void run(){scrollView.postDelayed(new Runnable() {
                public void run() {
                    scrollView.smoothScrollTo(0, 500);
                }
            }, 1000);
            }
        };
        scrollView.post(scrollDown);

        Runnable scrollBackUp = new Runnable() {
            @Override
            public void run(){scrollView.postDelayed(new Runnable() {
                public void run() {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            }, 1600);
            }
        };
        scrollView.post(scrollBackUp);

        // requireNonNull throws a NullPointerException if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Pixel sizes of the default display: screenHeight picks the text-size tier and sizes the
        // memory list, and screenWidth is passed to each HistoryAdapter.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;


        // getY is only meaningful after layout, so both defaults are read in posted runnables; a
        // closing animation that ran before these would target y 0.
        panelView.post(() -> panelDefaultY = panelView.getY());
        memoryList.post(() -> memoryListDefaultY = memoryList.getY());

        // Keeps track of last character and second last character of the expression whenever expression text is changed
        expressionText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on every edit, including each setText and append in onClick, so a key that
            // rewrites the text with highlight spans passes through here twice.
            public void afterTextChanged(final Editable s) {
                // Reads the field rather than s; both hold the same text here.
                final String str = expressionText.getText().toString();
                // A trailing spaced operator is looked through. For "12 + ", index length−2 is
                // '+', so lastChar becomes '+' and secondLastChar ' '. For "12 + 3", that index is
                // a space, so lastChar is '3'. onClick reads the raw tail instead, where lastChar
                // would be ' '.
                if (str.length() > 1) {
                    secondLastChar = str.charAt(str.length() - 2);
                    if (secondLastChar == '+' || secondLastChar == '−' || secondLastChar == '×') {
                        lastChar = str.charAt(str.length() - 2);
                        secondLastChar = str.charAt(str.length() - 3);
                    } else {
                        lastChar = str.charAt(str.length() - 1);
                        secondLastChar = str.charAt(str.length() - 2);
                    }

                } else if (str.length() == 1) {
                    // With one character only lastChar changes; secondLastChar keeps whatever an
                    // earlier edit left.
                    lastChar = str.charAt(0);

                }
                // Posted so the scroll runs after the new text has been laid out, which keeps the
                // newest input visible at the right end.
                final HorizontalScrollView scroll = findViewById(R.id.expressionScrollView);
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });

                //Enable & Disable the buttons based on some conditions
                if (str.contains(".")) {
                    // Walks back over the current number: a '.' sets the flag, a digit (codes 48
                    // to 57) keeps walking, anything else stops with the flag false. "3.14"
                    // reaches '.' and gives true; "1.5 + 2" stops at the space before '2' and
                    // gives false.
                    for (int i = str.length() - 1; i >= 0; i--) {
                        if (str.charAt(i) == '.') {
                            decimalEntered = true;
                            break;
                        } else if (str.charAt(i) > 47 && s.charAt(i) < 58) {
                            decimalEntered = false;
                            continue;
                        }
                        decimalEntered = false;
                        break;
                    }
                } else {
                    decimalEntered = false;
                }
                // The decimal key is usable only while the current number has no point; the '.'
                // and "0" branches below can override this.
                if (decimalEntered) {
                    buttonDisabled(decimalButton);
                } else {
                    buttonEnabled(decimalButton);
                }
                // After a digit, ')' or '%' every operator and both brackets are enabled; the
                // checks that follow disable keys again for specific endings, so their order
                // matters.
                if (lastChar == '1' || lastChar == '2' || lastChar == '3' || lastChar == '4' || lastChar == '5' || lastChar == '6' || lastChar == '7' || lastChar == '8' || lastChar == '9' || lastChar == '0' || lastChar == ')' || lastChar == '%') {
                    addButton.setBackgroundResource(R.drawable.plus);
                    buttonEnabled(addButton);
                    multiplyButton.setBackgroundResource(R.drawable.multiply);
                    buttonEnabled(multiplyButton);
                    divideButton.setBackgroundResource(R.drawable.divide);
                    buttonEnabled(divideButton);
                    percentageButton.setBackgroundResource(R.drawable.percentage);
                    buttonEnabled(percentageButton);
                    subtractButton.setBackgroundResource(R.drawable.subtract);
                    buttonEnabled(subtractButton);
                    squareRootButton.setBackgroundResource(R.drawable.squareroot);
                    buttonEnabled(squareRootButton);
                    openBracketButton.setBackgroundResource(R.drawable.open_bracket);
                    buttonEnabled(openBracketButton);
                    closeBracketButton.setBackgroundResource(R.drawable.close_bracket);
                    buttonEnabled(closeBracketButton);

                }
                // After an operator or '(' the keys needing a left operand are off, but subtract
                // stays on so a negative operand can follow.
                if (lastChar == '+' || lastChar == '/' || lastChar == '×' || lastChar == '−' || lastChar == '(') {
                    addButton.setBackgroundResource(R.drawable.plus_deactivated);
                    buttonDisabled(addButton);
                    multiplyButton.setBackgroundResource(R.drawable.multiply_deactivated);
                    buttonDisabled(multiplyButton);
                    divideButton.setBackgroundResource(R.drawable.divide_deactivated);
                    buttonDisabled(divideButton);
                    percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
                    buttonDisabled(percentageButton);
                }
                // After '√' only a digit, the point or a bracket can follow, so subtract and
                // square root are also disabled.
                if (lastChar == '√') {
                    addButton.setBackgroundResource(R.drawable.plus_deactivated);
                    buttonDisabled(addButton);
                    multiplyButton.setBackgroundResource(R.drawable.multiply_deactivated);
                    buttonDisabled(multiplyButton);
                    divideButton.setBackgroundResource(R.drawable.divide_deactivated);
                    buttonDisabled(divideButton);
                    percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
                    buttonDisabled(percentageButton);
                    squareRootButton.setBackgroundResource(R.drawable.squareroot_deactivated);
                    buttonDisabled(squareRootButton);
                    subtractButton.setBackgroundResource(R.drawable.subtract_deactivated);
                    buttonDisabled(subtractButton);
                }
                // After '.' only digits may follow; the close bracket is decided separately by the
                // bracket counts below.
                if (lastChar == '.') {
                    addButton.setBackgroundResource(R.drawable.plus_deactivated);
                    buttonDisabled(addButton);
                    multiplyButton.setBackgroundResource(R.drawable.multiply_deactivated);
                    buttonDisabled(multiplyButton);
                    divideButton.setBackgroundResource(R.drawable.divide_deactivated);
                    buttonDisabled(divideButton);
                    percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
                    buttonDisabled(percentageButton);
                    subtractButton.setBackgroundResource(R.drawable.subtract_deactivated);
                    buttonDisabled(subtractButton);
                    squareRootButton.setBackgroundResource(R.drawable.squareroot_deactivated);
                    buttonDisabled(squareRootButton);
                    openBracketButton.setBackgroundResource(R.drawable.open_bracket_deactivated);
                    buttonDisabled(openBracketButton);
                    buttonDisabled(decimalButton);
                }
                // Stops a second '%' directly after the first.
                if (lastChar == '%') {
                    percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
                    buttonDisabled(percentageButton);
                }
                // "0" is the cleared state. Its lastChar '0' enabled the operators in the digit
                // branch above, so this branch must come later to turn them off again and turn the
                // decimal point back on.
                if (!str.equals("0")) {
                    deleteButton.setBackgroundResource(R.drawable.backspace);
                    buttonEnabled(deleteButton);
                } else {
                    deleteButton.setBackgroundResource(R.drawable.backspace_deactivated);
                    buttonDisabled(deleteButton);

                    addButton.setBackgroundResource(R.drawable.plus_deactivated);
                    buttonDisabled(addButton);
                    multiplyButton.setBackgroundResource(R.drawable.multiply_deactivated);
                    buttonDisabled(multiplyButton);
                    divideButton.setBackgroundResource(R.drawable.divide_deactivated);
                    buttonDisabled(divideButton);
                    percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
                    buttonDisabled(percentageButton);
                    buttonEnabled(decimalButton);
                }
                // The loop runs to s.length(), which equals the length of str here.
                closeBracketCount = 0;
                openBracketCount = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (str.charAt(i) == '(') {
                        openBracketCount++;
                    }
                    if (str.charAt(i) == ')') {
                        closeBracketCount++;
                    }
                }
                // ')' is offered only while some '(' is unclosed and the last character can end an
                // operand. For "(5 + 3" it is enabled; for "(5 + " it is not, since lastChar is
                // '+'; for "(5)" the counts are equal, so it is disabled.
                if (openBracketCount != 0) {
                    if (openBracketCount > closeBracketCount) {
                        bracketScrollView.post(new UnclosedBracketScroller(MainActivity.this));
                        if (lastChar != '(' && lastChar != '.' && lastChar != '+' && lastChar != '−' && lastChar != '×' && lastChar != '/' && lastChar != '√') {
                            closeBracketButton.setBackgroundResource(R.drawable.close_bracket);
                            buttonEnabled(closeBracketButton);
                        } else {
                            closeBracketButton.setBackgroundResource(R.drawable.close_bracket_deactivated);
                            buttonDisabled(closeBracketButton);
                        }
                    } else {
                        bracketScrollView.post(new ClosedBracketScroller(MainActivity.this));
                        closeBracketButton.setBackgroundResource(R.drawable.close_bracket_deactivated);
                        buttonDisabled(closeBracketButton);
                    }
                } else {
                    closeBracketButton.setBackgroundResource(R.drawable.close_bracket_deactivated);
                    buttonDisabled(closeBracketButton);
                    bracketScrollView.post(new ClosedBracketScroller(MainActivity.this));
                }
                // "=" needs at least one operator symbol; a bare number such as "42" leaves it
                // disabled, while "√9" enables it.
                if (!str.contains("+") && !str.contains("×") && !str.contains("−") && !str.contains("/") && !str.contains("√") && !str.contains("%")) {
                    equalButton.setBackgroundResource(R.drawable.equal_deactivated);
                    buttonDisabled(equalButton);
                    equalEnabled = false;
                } else {
                    equalButton.setBackgroundResource(R.drawable.equal);
                    buttonEnabled(equalButton);
                    equalEnabled = true;
                }
                // Evaluated after the operator check, so that a result that is not a number (NaN)
                // leaves "=" disabled.
                new EvaluateTask(MainActivity.this
                        , expressionText.getText().toString()).execute();
                // showResult formats whatever the result field holds when this line runs.
                showResult(result);
                // Sizes in sp by screen height: 1920 px and up uses 80, 60 or 40; 1150 px and up
                // uses 70, 50 or 40; smaller screens use 55, 40 or 35, for lengths up to 8, 9 to
                // 11 and 12 or more. Typing the ninth character on a 2000 px screen animates 80 to
                // 60.
                if (screenHeight >= 1920) {
                    if (str.length() <= 8) {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 80f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 80;
                    } else if (str.length() > 8 && str.length() <= 11) {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 60f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 60;
                    } else {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 40f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 40;
                    }
                } else if (screenHeight >= 1150) {
                    if (str.length() <= 8) {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 70f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 70;
                    } else if (str.length() > 8 && str.length() <= 11) {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 50f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 50;
                    } else {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 40f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 40;
                    }
                } else {
                    if (str.length() <= 8) {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 55f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 55;
                    } else if (str.length() > 8 && str.length() <= 11) {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 40f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 40;
                    } else {
                        ValueAnimator anim = ObjectAnimator.ofFloat(expressionText, "textSize", textSize, 35f);
                        anim.setDuration(200);
                        anim.start();
                        textSize = 35;
                    }
                }
            }
        });

        // The list starts a third of the way down and half the screen tall; toggleMemory later
        // makes it full height. The posted read of memoryListDefaultY runs after onCreate returns,
        // so it includes this offset.
        memoryList.setY(screenHeight/3f);

        memoryList.getLayoutParams().height = screenHeight/2;

        // PanelHandle carries this activity into the static listener, which reaches the activity's
        // fields through it.
        flingListener = new FlingListener(new PanelHandle());

        gestureDetector = new GestureDetectorCompat(getApplicationContext(), flingListener);

        // Returning true consumes every event, including ACTION_DOWN, so the detector gets the
        // whole down-move-up sequence that a fling needs.
        panelView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        memoryList.setLayoutManager(new LinearLayoutManager(this));

        // Gson returns null for the empty default, which is why the null branch below exists.
        String previousCalculationsJson = PreferenceManager.getDefaultSharedPreferences(this).getString("PREVIOUS_CALCULATION", "");
        Gson gson = new Gson();
        HistoryEntry[] previousCalculations = gson.fromJson(previousCalculationsJson, HistoryEntry[].class);
        Log.d("Prev Calc",previousCalculationsJson+"1234");
        List<HistoryEntry> memoryItems = new ArrayList<>();

        if (previousCalculations == null) {
            setupMemoryList(memoryItems);
        }
        else {
            // Copied into an ArrayList because setupMemoryList appends two entries to the list,
            // and the fixed-size list from Arrays.asList would throw on add.
            memoryItems = new ArrayList<>(Arrays.asList(previousCalculations));

            setupMemoryList(memoryItems);

        }

        // Setting the expression runs the watcher, whose showResult rewrites bigText, so the
        // stored result is applied after it to be the text that remains.
        if(hisExp!=null){
            expressionText.setText(hisExp);
        }
        if(hisRes!=null){
            bigText.setText(hisRes);
        }
        if(chevronIsUp){
            toggleMemory();
        }
    }

    /**
     * Only dims the view and blocks input; callers that show the greyed artwork set the drawable
     * themselves.
     */
    public void buttonDisabled(View button) {
        button.setAlpha(0.4F);
        button.setEnabled(false);
    }

    public void buttonEnabled(View button) {
        button.setAlpha(1F);
        button.setEnabled(true);
    }

    /**
     * Works on a fresh copy of the stored list rather than on the adapter's list. The two blank
     * entries that setupMemoryList appends come after the stored ones, so a position pointing at a
     * real entry indexes the same entry here. A position outside the stored list makes remove
     * throw IndexOutOfBoundsException.
     */
    @Override
    public void onHistoryDelete(int position) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String history = sharedPreferences.getString("PREVIOUS_CALCULATION", "");
        Gson gson = new Gson();
        HistoryEntry[] previousCalculations = gson.fromJson(history, HistoryEntry[].class);
        List<HistoryEntry> memoryItems = new ArrayList<>();

        if (previousCalculations != null){
            memoryItems.addAll(Arrays.asList(previousCalculations));
        }

        memoryItems.remove(position);
        saveHistory(sharedPreferences, memoryItems);
        // When the last entry goes, the panel is slid closed, since there is nothing left to show.
        if(memoryItems.size()==0){
            panelView.animate().y(panelDefaultY).setDuration(300).start();
            memoryList.animate().y(memoryListDefaultY).setDuration(300).start();
            chevronView.setRotationX(0);
            memoryOpen = false;
        }
    }

    /**
     * One handler for every key view, chosen by id; an id not listed reaches the default branch
     * and throws IllegalStateException.
     */
    public void onClick(View v) {
        SpannableStringBuilder spannable;
        final String str = expressionText.getText().toString();
        v.performHapticFeedback(2);
        // Unlike the watcher, this reads the raw tail, so after " + " lastChar is ' '; the
        // branches below test for ' ' for that reason. Each setText or append then runs the
        // watcher, which overwrites both fields again.
        if (str.length() > 1) {    //Catches last and second last character of any given string
            lastChar = str.charAt(str.length() - 1);
            secondLastChar = str.charAt(str.length() - 2);
        } else if (str.length() == 1) {
            lastChar = str.charAt(0);
        }
        switch (v.getId()) {
            case R.id.button_zero:
                // A zero is refused when the current number is already a lone "0" right after a
                // spaced operator, '/' or '√', since it would give "00"; after ')' or '%' a zero
                // gets an implicit " × ".
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    Toast.makeText(getApplicationContext(), "\uD83D\uDE35  Stop doing that.", Toast.LENGTH_SHORT).show();
                } else if (lastChar == ')' || lastChar == '%') {
                    expressionText.append(" × 0");
                } else {
                    // On the cleared "0" the text is set again instead of appended, so it stays
                    // "0".
                    if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("0");
                    } else {
                        expressionText.append("0");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_one:
                if (str.length() > 1) {
                    // A lone leading zero is replaced instead of followed: "5 + 0" becomes "5 +
                    // 1". Keys 2 to 9 below use the same pattern; key 1 alone also guards with the
                    // length check.
                    if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                        expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                        expressionText.append("1");
                    } else {
                        if (lastChar == ')' || lastChar == '%') {
                            expressionText.append(" × 1");
                        } else if (!expressionText.getText().toString().equals("0")) {
                            expressionText.append("1");
                        } else
                            expressionText.setText("1");
                    }
                } else {
                    if (!expressionText.getText().toString().equals("0")) {
                        expressionText.append("1");
                    } else
                        expressionText.setText("1");
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_two:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("2");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 2");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("2");
                    } else {
                        expressionText.append("2");
                    }
                }
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            case R.id.button_three:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("3");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 3");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("3");
                    } else {
                        expressionText.append("3");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_four:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("4");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 4");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("4");
                    } else {
                        expressionText.append("4");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_five:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("5");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 5");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("5");
                    } else {
                        expressionText.append("5");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_six:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("6");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 6");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("6");
                    } else {
                        expressionText.append("6");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_seven:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("7");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 7");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("7");
                    } else {
                        expressionText.append("7");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_eight:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("8");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 8");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("8");
                    } else {
                        expressionText.append("8");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_nine:
                if ((lastChar == '0') && (secondLastChar == ' ' || secondLastChar == '/' || secondLastChar == '√')) {
                    expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    expressionText.append("9");
                } else {
                    if (lastChar == ')' || lastChar == '%') {
                        expressionText.append(" × 9");
                    } else if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("9");
                    } else {
                        expressionText.append("9");
                    }
                }
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                lastWasDelete = false;
                break;
            case R.id.button_decimal:
                // A point after a spaced operator, '/', '√' or '(' gets a leading zero: "5 + "
                // becomes "5 + 0.". After '%' or ')' it becomes " × 0.", and the cleared "0"
                // becomes "0.".
                if (lastChar == ' ' || lastChar == '/' || lastChar == '√' || lastChar == '(') {
                    expressionText.append("0.");
                } else if (lastChar == '%' || lastChar == ')') {
                    expressionText.append(" × 0.");
                } else if (str.equals("0")) {
                    expressionText.setText("0.");
                } else if (expressionText.getText().toString().equals("0")) {
                    expressionText.setText(".");
                } else {
                    expressionText.append(".");
                }
                decimalEntered = true;
                lastWasDelete = false;
                break;
            // After '%' or ')' the root gets an implicit " × "; on the cleared "0" it replaces the
            // zero.
            case R.id.button_squareroot:
                if (lastChar == '%' || lastChar == ')') {
                    expressionText.append(" × √");
                } else {
                    if (expressionText.getText().toString().equals("0")) {
                        expressionText.setText("√");
                    } else {
                        expressionText.append("√");
                    }
                }
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            case R.id.button_close_bracket:
                // Appended without further checks; the watcher only enables this key while a
                // bracket is unclosed.
                expressionText.append(")");
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                break;
            case R.id.button_open_bracket:
                // && binds tighter than ||, so the length check applies only to '0': "7" becomes
                // "7 × (", while the cleared "0" falls to the next branch and becomes "(".
                if (lastChar == '1' || lastChar == '2' || lastChar == '3' || lastChar == '4' || lastChar == '5' || lastChar == '6' || lastChar == '7' || lastChar == '8' || lastChar == '9' || lastChar == '0' && (str.length() > 1) || lastChar == '%' || lastChar == ')') {
                    expressionText.append(" × (");
                    spannable = new SpannableStringBuilder(expressionText.getText().toString());
                    highlightOperators(spannable);
                    expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                } else if (str.equals("0")) {
                    expressionText.setText("(");
                } else {
                    expressionText.append("(");
                }
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                break;
            case R.id.button_add:
                // Added with spaces on both sides; the watcher's look-through of a trailing
                // operator and delete's three-character removal both depend on this spacing.
                expressionText.append(" + ");
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            // Division is inserted without spaces, so delete removes it as one character.
            case R.id.button_divide:
                if (expressionText.getText().toString().equals("0")) {
                    expressionText.setText("/");
                } else {
                    expressionText.append("/");
                }
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            case R.id.button_multiply:
                expressionText.append(" × ");
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            case R.id.button_subtract:
                // Right after a spaced operator or '/', subtract opens a bracket to start a
                // negative operand: "5 × " becomes "5 × ( − ". On the cleared "0" the text becomes
                // " − ".
                if (lastChar == ' ' || lastChar == '/') {
                    expressionText.append("( − ");
                } else {
                    if (str.equals("0") || expressionText.getText().toString().equals("0")) {
                        expressionText.setText(" − ");
                    } else {
                        expressionText.append(" − ");
                    }
                }
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            case R.id.button_percentage:
                if (expressionText.getText().toString().equals("0")) {
                    expressionText.setText("%");
                } else {
                    expressionText.append("%");
                }
                decimalEntered = false;
                buttonEnabled(decimalButton);
                lastWasDelete = false;
                spannable = new SpannableStringBuilder(expressionText.getText().toString());
                highlightOperators(spannable);
                expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                break;
            case R.id.chevron:
                toggleMemory();
                break;
            case R.id.button_delete:
                // A trailing space means a spaced operator ended the text, so three characters go:
                // "12 + " becomes "12", and "( − " becomes "(". A single character resets to "0"
                // and clears the result.
                if (str.length() > 1) {
                    if (lastChar == ' ') {
                        expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 3));
                    } else {
                        expressionText.setText(str.substring(0, expressionText.getText().toString().length() - 1));
                    }
                    spannable = new SpannableStringBuilder(expressionText.getText().toString());
                    highlightOperators(spannable);
                    expressionText.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    expressionText.setText("0");
                    bigText.setText("");
                    equalButton.setBackgroundResource(R.drawable.equal_deactivated);
                    buttonDisabled(equalButton);
                }
                // Counts consecutive taps: the first sets 0 and each following one adds 1, so the
                // hint appears on the fifth tap in a row and the count starts over.
                if(lastWasDelete){
                    longPressCount++;
                }else {
                    longPressCount=0;
                }
                if(longPressCount==4){
                    Toast.makeText(getApplicationContext(), "\uD83D\uDE09  Long press on ⌫ to clear all ", Toast.LENGTH_LONG ).show();
                    longPressCount=0;
                }
                decimalEntered = false;
                lastWasDelete = true;
                break;
            // Switches theme by passing the current texts and panel state to ActivityRelauncher
            // and storing the new choice; apply updates the in-memory preferences at once and
            // writes to disk in the background.
            case R.id.theme_button:
                final SharedPreferences themeSP = PreferenceManager.getDefaultSharedPreferences(this);
                // The panel is closed first so memoryOpen is already false when it is passed to
                // ActivityRelauncher.INSTANCE.relaunch below.
                if(memoryOpen){
                    panelView.animate().y(panelDefaultY).setDuration(300);
                    memoryList.animate().y(memoryListDefaultY).setDuration(300);
                    chevronView.setRotationX(0);
                    memoryOpen = false;
                }
                if (isDarkTheme == 1) {
                    ActivityRelauncher.INSTANCE.relaunch(this, expressionText.getText().toString(), bigText.getText().toString(), memoryOpen);
                            isDarkTheme = 0;
                    themeSP.edit()
                            .putBoolean("THEME_IS_LIGHT",true)
                            .apply();
                } else {
                    ActivityRelauncher.INSTANCE.relaunch(this, expressionText.getText().toString(), bigText.getText().toString(), memoryOpen);
                    isDarkTheme = 1;
                    themeSP.edit()
                            .putBoolean("THEME_IS_LIGHT",false)
                            .apply();
                }
                break;
            case R.id.button_equal:
                // The pair is saved before the expression is replaced, because setText runs the
                // watcher, which changes bigText. The expression then becomes the displayed result
                // text with its formatting, such as "1,234".
                saveCalculation();
                expressionText.setText(bigText.getText().toString());
                lastWasDelete = false;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }

    }

    /**
     * Attached on each resume; setting a listener replaces the previous one, so repeated resumes
     * add no duplicates.
     */
    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.button_delete).setOnLongClickListener(longClickListener);
        findViewById(R.id.button_zero).setOnLongClickListener(longClickListener);
        findViewById(R.id.big_text).setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clickSound.release();
    }

    /**
     * Handles long presses on zero, delete and the result; returning true consumes each long
     * press, so no click follows it.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final String str = expressionText.getText().toString();
            // Long presses always reread the current text, so the checks below see the expression
            // as it is now rather than as the last click left it. An empty expression (" − " on
            // "0", then ⌫) has no character to read, so lastChar keeps the value that click left.
            if (str.length() > 1) {
                secondLastChar = str.charAt(str.length() - 2);
                lastChar = str.charAt(str.length() - 1);
            } else if (str.length() == 1) {
                lastChar = str.charAt(0);

            }

            switch (v.getId()) {
//                When 0 is held, '000' is added
                case R.id.button_zero:
                    clickSound.start();
                    // "000" is refused right after an operator or '√' and on the cleared "0",
                    // where it would form a number with leading zeros. As in onClick, ' ' is the
                    // raw last character right after " + ", " − " or " × ".
                    if (lastChar == ' ' || lastChar == '/' || lastChar == '√' || str.equals("0")) {
                        Toast.makeText(getApplicationContext(), "\uD83D\uDE2C  Can't add 000 here", Toast.LENGTH_LONG).show();
                    } else {
                        // Appended as is; the cleared "0" never reaches here because of the check
                        // above.
                        expressionText.append("000");
                    }
                    zeroHeld = false;
                    lastWasDelete = false;
                    break;
//                When Delete button is held, everything is cleared
                case R.id.button_delete:
                    // Save calculation before clearing it
                    if(!bigText.getText().toString().equals("")){
                        saveCalculation();
                    }
                    clickSound.start();
                    // setText runs the watcher for "0" first; the explicit calls that follow then
                    // put every key into the cleared state.
                    expressionText.setText("0");
                    deleteButton.setBackgroundResource(R.drawable.backspace_deactivated);
                    buttonDisabled(deleteButton);
                    addButton.setBackgroundResource(R.drawable.plus_deactivated);
                    buttonDisabled(addButton);
                    multiplyButton.setBackgroundResource(R.drawable.multiply_deactivated);
                    buttonDisabled(multiplyButton);
                    divideButton.setBackgroundResource(R.drawable.divide_deactivated);
                    buttonDisabled(divideButton);
                    percentageButton.setBackgroundResource(R.drawable.percentage_deactivated);
                    buttonDisabled(percentageButton);
                    buttonEnabled(decimalButton);
                    closeBracketButton.setBackgroundResource(R.drawable.close_bracket_deactivated);
                    buttonDisabled(closeBracketButton);
                    equalButton.setBackgroundResource(R.drawable.equal_deactivated);
                    buttonDisabled(equalButton);
                    decimalEntered = false;
                    bigText.setText("");
                    // bigText is cleared after setText, since the watcher's showResult would have
                    // written it. Zeroing result keeps the next showResult from reusing the
                    // cleared expression's value.
                    result = 0;
                    lastWasDelete = false;
                    break;
//                When the big text view is held, it is copied into the clipboard
//                A Toast is shown when copied successfully.
                case R.id.big_text:
                    // Copies the displayed text, including grouping commas or the "×10^" form.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("result", bigText.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MainActivity.this, "\uD83D\uDC4D Your result is copied", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Prepends the current expression and result as the newest entry and stores the whole list
     * again.
     */
    public void saveCalculation() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String oldCalculations = sharedPreferences.getString("PREVIOUS_CALCULATION", "");
        Gson gson = new Gson();
        HistoryEntry historyEntry = new HistoryEntry(bigText.getText().toString(), expressionText.getText().toString());

        HistoryEntry[] previousCalculations = gson.fromJson(oldCalculations, HistoryEntry[].class);
        List<HistoryEntry> memoryItems = new ArrayList<>();
        // The new entry goes first, so index 0 is always the newest; with 10 stored, the new list
        // has 11 and saveHistory drops the oldest.
        memoryItems.add(historyEntry);

        if (previousCalculations != null){
            memoryItems.addAll(Arrays.asList(previousCalculations));
        }

        saveHistory(sharedPreferences, memoryItems);
    }

    /**
     * Serializes at most the first 10 entries to JSON, stores them, and rebuilds the adapter from
     * the full list it was given.
     */
    public final void saveHistory(SharedPreferences sharedPreferences, List<HistoryEntry> memoryItems){
        Gson gson = new Gson();
        // Only the first 10 entries are stored
        List<HistoryEntry> storedItems = memoryItems;
        // subList is a view of memoryItems; it has to be serialized before setupMemoryList appends
        // to memoryItems, because a subList fails once its backing list changes size.
        if (memoryItems.size() > 10){
            storedItems = memoryItems.subList(0, 10);
        }
        String newCalculationsJson;
        if (storedItems == null) {
            StringWriter writer = new StringWriter();
            try {
                gson.toJson(JsonNull.INSTANCE, gson.newJsonWriter(writer));
            } catch (IOException exception) {
                throw new JsonIOException(exception);
            }
            newCalculationsJson = writer.toString();
        } else {
            // The runtime class of the list is passed as the type. The string produced must still
            // be readable as HistoryEntry[] by the fromJson calls in onCreate, saveCalculation and
            // onHistoryDelete.
            Class<?> type = storedItems.getClass();
            StringWriter writer = new StringWriter();
            try {
                gson.toJson(storedItems, type, gson.newJsonWriter(writer));
            } catch (IOException exception) {
                throw new JsonIOException(exception);
            }
            newCalculationsJson = writer.toString();
        }

        Log.d("Memory", newCalculationsJson);

        // Other methods read this key back in the same process and see the new value at once.
        sharedPreferences.edit().putString("PREVIOUS_CALCULATION", newCalculationsJson).apply();

        // Gets the untrimmed list, so right after saving an 11th entry the adapter still holds 11
        // real entries.
        setupMemoryList(memoryItems);

    }


    /**
     * Colors every operator in spanText red, taking positions from expressionText's current text;
     * callers build spanText from that same text, so the indices line up.
     */
    public void highlightOperators(SpannableStringBuilder spanText) {
        int pos;
        int offset;
        // offset += pos jumps to a match and the loop's ++ steps past it. In "1 + 2 + 3" the first
        // search finds '+' at 2 and colors [1, 3); the next search from 3 finds it 3 further in,
        // at 6, and colors [5, 7).
        for (offset = 0; offset < expressionText.getText().toString().length(); offset++) {
            if ((pos = expressionText.getText().toString().substring(offset).indexOf("+")) >= 0) {
                offset += pos;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed));
                // The span starts one before '+' to cover its leading space. This requires '+' and
                // '−' never to sit at index 0, which holds while both are inserted with a space in
                // front.
                spanText.setSpan(colorSpan, offset - 1, offset + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else
                // if not found, break the loop at once
                break;
        }
        for (offset = 0; offset < expressionText.getText().toString().length(); offset++) {
            if ((pos = expressionText.getText().toString().substring(offset).indexOf("−")) >= 0) {
                offset += pos;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed));
                spanText.setSpan(colorSpan, offset - 1, offset + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else
                // if not found, break the loop at once
                break;
        }
        for (offset = 0; offset < expressionText.getText().toString().length(); offset++) {
            if ((pos = expressionText.getText().toString().substring(offset).indexOf("×")) >= 0) {
                offset += pos;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed));
                // '×', '%', '/' and '√' are colored alone, one character each.
                spanText.setSpan(colorSpan, offset, offset + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else
                // if not found, break the loop at once
                break;
        }
        for (offset = 0; offset < expressionText.getText().toString().length(); offset++) {
            if ((pos = expressionText.getText().toString().substring(offset).indexOf("%")) >= 0) {
                offset += pos;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed));
                spanText.setSpan(colorSpan, offset, offset + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else
                // if not found, break the loop at once
                break;
        }
        for (offset = 0; offset < expressionText.getText().toString().length(); offset++) {
            if ((pos = expressionText.getText().toString().substring(offset).indexOf("/")) >= 0) {
                offset += pos;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed));
                spanText.setSpan(colorSpan, offset, offset + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else
                // if not found, break the loop at once
                break;
        }
        for (offset = 0; offset < expressionText.getText().toString().length(); offset++) {
            if ((pos = expressionText.getText().toString().substring(offset).indexOf("√")) >= 0) {
                offset += pos;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed));
                spanText.setSpan(colorSpan, offset, offset + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else
                // if not found, break the loop at once
                break;
        }
    }

    /**
     * Writes result to bigText: blank when the expression has no operator, and otherwise grouped
     * or scientific depending on size and whether the value is whole.
     */
    public void showResult(double result) {
        String str = expressionText.getText().toString();
        // The scientific form keeps up to four decimals: 1234567890 formats as "1.2346E9" and is
        // shown as "1.2346×10^9".
        DecimalFormat formatter = new DecimalFormat("0.####E0");
        DecimalFormat commaFormatter = new DecimalFormat("##,###,###,###,###.########");
        String output = String.valueOf(result);

        if (!(str.contains("+") || str.contains("/") || str.contains("×") || str.contains("−") || str.contains("%") || str.contains("√"))) {
            bigText.setText("");
        } else if (result % 1 == 0) {
            // Whole values up to 999,999,999 in size fit in an int, so the cast loses nothing:
            // 1234567.0 shows as "1,234,567".
            if (result > 999999999 || result < -999999999) {
                output = formatter.format(result).replace("E", "×10^");
                bigText.setText(output);
            } else
                bigText.setText(commaFormatter.format((int) result));
        } else if (String.valueOf(result).equals("NaN")) {
            // NaN % 1 is NaN, which is not 0, so NaN skips the whole-number branch and arrives
            // here. Infinity also gives NaN for % 1 but prints as "Infinity", so it goes to the
            // last branch.
            bigText.setText("");
            equalButton.setBackgroundResource(R.drawable.equal_deactivated);
            buttonDisabled(equalButton);
        } else {
            // Fractions keep up to eight decimals: 0.1 + 0.2, stored as 0.30000000000000004, shows
            // as "0.3".
            if (result > 999999999 || result < -999999999) {
                output = formatter.format(result).replace("E", "×10^");
                bigText.setText(output);
            } else
                bigText.setText(commaFormatter.format(result));
        }
        Log.i("Result: ", output);
    }

    /**
     * Opens or closes the history panel according to memoryOpen and flips the flag. Opening moves
     * the panel to the decimal key's screen Y and the list to the theme key's Y plus 20 px, and
     * makes the list full height.
     */
    public final void toggleMemory(){
        if (!memoryOpen) {
            int[] decimalLocation = new int[2];
            int[] themeLocation = new int[2];

            decimalButton.getLocationOnScreen(decimalLocation);
            themeButton.getLocationOnScreen(themeLocation);

            panelView.animate().y(decimalLocation[1]).setDuration(300);
            memoryList.animate().y(themeLocation[1] + 20).setDuration(300);

            // The changed params are set again so the new height is laid out.
            ViewGroup.LayoutParams layoutParams = memoryList.getLayoutParams();
            layoutParams.height = screenHeight;

            memoryList.setLayoutParams(layoutParams);

            chevronView.setRotationX(180);
            memoryOpen = true;

        } else {
            // Closing returns both views to the positions captured after the first layout; the
            // height set on opening stays.
            panelView.animate().y(panelDefaultY).setDuration(300);
            memoryList.animate().y(memoryListDefaultY).setDuration(300);
            chevronView.setRotationX(0);
            memoryOpen = false;
        }
    }

    /**
     * Puts historyEntries into a new adapter, or shows the empty-state illustration when there are
     * none.
     */
    public final void setupMemoryList(List<HistoryEntry> historyEntries) {
        // An empty input gets a separate new list, so the caller's list stays unchanged in this
        // case.
        if (historyEntries.size() == 0) {
            illustrationView.setVisibility(View.VISIBLE);
            memoryAdapter = new HistoryAdapter(this,
                    R.layout.list_item_view,
                    new ArrayList<>(),
                    screenWidth);
            memoryList.setAdapter(memoryAdapter);

        }
        else {
            illustrationView.setVisibility(View.GONE);
            // Two blank entries are appended to the caller's own list, which must therefore allow
            // adds. They come after the real entries, so the indices of the real entries keep
            // matching the stored JSON.
            historyEntries.add(new HistoryEntry("", ""));
            historyEntries.add(new HistoryEntry("", ""));

            memoryAdapter = new HistoryAdapter(this,
                    R.layout.list_item_view,
                    historyEntries,
                    screenWidth);

            memoryList.setAdapter(memoryAdapter);
        }

    }

    // Handle through which the static fling listener reaches this activity
    class PanelHandle implements MainActivityHandle {
        /**
         * The enclosing activity, which FlingListener reaches by casting its target back to
         * PanelHandle.
         */
        final MainActivity activity = MainActivity.this;
    }

    /**
     * Turns flings on the panel into open and close moves by changing the activity's views and
     * memoryOpen directly.
     */
    public static class FlingListener implements GestureDetector.OnGestureListener{
        /**
         * onFling casts this to PanelHandle, so any other MainActivityHandle would cause a
         * ClassCastException on the first fling.
         */
        public MainActivityHandle target;


        public FlingListener(MainActivityHandle activity){
            target = activity;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            // Start minus end: positive xDiff means a leftward fling and positive yDiff an upward
            // one; a move must exceed TH, 80 px, to count.
            int xDiff = (int)(e1.getX() - e2.getX());
            int yDiff = (int)(e1.getY() - e2.getY());
            int TH = 80;

            // The horizontal test comes first, so a diagonal fling over 80 px on both axes counts
            // as horizontal; either horizontal direction closes the panel.
            if (Math.abs(xDiff) > TH) {
                if (xDiff > 0) {
                    ((PanelHandle) target).activity.panelView.animate().y(((PanelHandle) target).activity.panelDefaultY).setDuration(300);
                    ((PanelHandle) target).activity.memoryList.animate().y(((PanelHandle) target).activity.memoryListDefaultY).setDuration(300);
                    ((PanelHandle) target).activity.chevronView.setRotationX(0);
                    ((PanelHandle) target).activity.memoryOpen = false;

                } else {
                    ((PanelHandle) target).activity.panelView.animate().y(((PanelHandle) target).activity.panelDefaultY).setDuration(300);
                    ((PanelHandle) target).activity.memoryList.animate().y(((PanelHandle) target).activity.memoryListDefaultY).setDuration(300);
                    ((PanelHandle) target).activity.chevronView.setRotationX(0);
                    ((PanelHandle) target).activity.memoryOpen = false;
                }
                return true;
            }
            if (Math.abs(yDiff) > TH) {
                // An upward fling closes the panel. A downward one, such as from y 100 to 400
                // giving yDiff −300, opens it.
                if (yDiff > 0) {
                    ((PanelHandle) target).activity.panelView.animate().y(((PanelHandle) target).activity.panelDefaultY).setDuration(300);
                    ((PanelHandle) target).activity.memoryList.animate().y(((PanelHandle) target).activity.memoryListDefaultY).setDuration(300);
                    ((PanelHandle) target).activity.chevronView.setRotationX(0);
                    ((PanelHandle) target).activity.memoryOpen = false;
                } else {
                    // Uses window coordinates, where toggleMemory uses screen coordinates, to
                    // place the panel and the list.
                    int[] decimalLocation = new int[2];
                    int[] chevronInitialLocation = new int[2];

                    ((PanelHandle) target).activity.decimalButton.getLocationInWindow(decimalLocation);
                    ((PanelHandle) target).activity.themeButton.getLocationInWindow(chevronInitialLocation);

                    ((PanelHandle) target).activity.panelView.animate().y(decimalLocation[1]).setDuration(300);
                    ((PanelHandle) target).activity.memoryList.animate().y(chevronInitialLocation[1] + 20).setDuration(300);

                    ViewGroup.LayoutParams layoutParams = ((PanelHandle) target).activity.memoryList.getLayoutParams();
                    layoutParams.height =  ((PanelHandle) target).activity.screenHeight;

                    ((PanelHandle) target).activity.memoryList.setLayoutParams(layoutParams);

                    ((PanelHandle) target).activity.chevronView.setRotationX(180);
                    ((PanelHandle) target).activity.memoryOpen = true;
                }
            }

            // Vertical flings also end here, so only horizontal ones report the event as handled.
            return false;
        }


        /**
         * Returning false from onDown does not stop fling detection here, because the panel's
         * touch listener passes every event to the detector anyway.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }


    }
}
