/*
 * A collapsible filter bar: a header line sums up the current filters, and an expandable panel
 * holds a name/MAC text field and an RSSI seek bar over a translucent background. Seek position p
 * maps to progress p-100, so position 0 means -100, "no limit", and position 40 means -60 dBm. The
 * text watcher and the seek listener apply the same four-way rule to the summary and the delete
 * icon. The listener is called only when the panel opens or closes and when iv_clear is tapped,
 * not on each keystroke. It receives the raw seek position and the untrimmed text.
 */
package com.veldelio.multibeacon.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldelio.multibeacon.R;

/**
 * Description: 筛选公用View
 */
public class FilterView extends RelativeLayout implements View.OnClickListener {
    /**
     * The visibility of this panel is the hidden state that isHidden reads.
     */
    private View flFilter;
    private View bgTrans;
    private View rlFilter;
    private ImageView ivUpDown;
    private ImageView iv_delete;
    private TextView tvFilter;
    private EditText et_mac_name;
    // The seek bar starts at position 0, which is -100, "no limit".
    private int progress = -100;

    /**
     * Trimmed text of the field, kept current by the text watcher.
     */
    private String textFilter = "";
    private TextView tvRssi;
    private SeekBar seekBarRssi;

    /**
     * May be null; every call checks for that first.
     */
    private OnFilterChangedListener filterListener;
    public interface OnFilterChangedListener{
        void onFilterChanged(String text, int seekBarProgress, boolean isHide);

    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Casts the context to Activity for a window token, so the view must sit in an Activity or
     * this throws ClassCastException.
     */
    private void hideKeyboard() {
        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(((Activity) getContext()).getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Order matters: views must be found before the listeners are bound, and setHide needs all of
     * them. The listener is still null here, so starting collapsed sends no callback.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_filter1, this);
        initView();
        bindListeners();
        setHide(true);
    }

    private void bindListeners() {
        et_mac_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Summary rule: with text "AB" and progress -60 the header shows "AB,-60dBm"; with
                // no text and -100 it shows the no-filter string and hides the delete icon.
                textFilter = s.toString().trim();
                if (TextUtils.isEmpty(textFilter)) {
                    // progress == -100 is the seek bar's "no limit" position, as in its listener.
                    if(progress == -100){
                        tvFilter.setText(getResources().getString(R.string.no_filter));
                        iv_delete.setVisibility(View.INVISIBLE);
                    }else{
                        tvFilter.setText(progress+"dBm");
                        iv_delete.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(progress == -100){
                        tvFilter.setText(textFilter);
                        iv_delete.setVisibility(View.VISIBLE);
                    }else{
                        tvFilter.setText(textFilter+","+progress+"dBm");
                        iv_delete.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        seekBarRssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekBarPosition, boolean fromUser) {
                // E.g. position 30 gives progress -70, and tvRssi shows "-70".
                progress = seekBarPosition - 100;
                tvRssi.setText("" + progress);

                if (TextUtils.isEmpty(textFilter)) {
                    if(progress==-100){
                        tvFilter.setText(getResources().getString(R.string.no_filter));
                        iv_delete.setVisibility(View.INVISIBLE);
                    }else{
                        tvFilter.setText(progress+"dBm");
                        iv_delete.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(progress ==-100){
                        tvFilter.setText(textFilter);
                        iv_delete.setVisibility(View.VISIBLE);
                    }else{
                        tvFilter.setText(textFilter+","+progress+"dBm");
                        iv_delete.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Four views share this class's onClick, which tells them apart by id.
     */
    private void initView() {
        rlFilter = findViewById(R.id.rl_show_filter);
        flFilter = findViewById(R.id.ll_filter);
        bgTrans = findViewById(R.id.bg_trans);
        tvRssi = findViewById(R.id.tv_rssi);
        tvFilter = findViewById(R.id.tv_filter_show);
        iv_delete = findViewById(R.id.iv_delete);
        et_mac_name = findViewById(R.id.et_mac_name);
        seekBarRssi = findViewById(R.id.seek_bar_rssi);
        // Kept local because only its click matters.
        ImageView iv_clear = findViewById(R.id.iv_clear);
        ivUpDown = findViewById(R.id.iv_arrows);
        rlFilter.setOnClickListener(this);
        bgTrans.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        iv_delete.setOnClickListener(this);
    }

    //显示键盘
    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_mac_name, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Toggles the panel, background and arrow. Collapsing also makes the field unfocusable and
     * hides the keyboard; opening reverses both. The listener then gets the field text and hidden
     * state.
     */
    private void setHide(boolean isHide) {
        flFilter.setVisibility(isHide ? View.GONE : View.VISIBLE);
        bgTrans.setVisibility(isHide ? View.GONE : View.VISIBLE);
        ivUpDown.setBackgroundResource(isHide ? R.mipmap.down : R.mipmap.up);
        if(isHide){
            et_mac_name.setFocusable(false);
            et_mac_name.setFocusableInTouchMode(false);
            et_mac_name.clearFocus();
            hideKeyboard();
        }else{
            et_mac_name.setFocusable(true);
            et_mac_name.setFocusableInTouchMode(true);
            et_mac_name.requestFocus();
            showKeyboard();
        }

        if (null!=filterListener) {
            // Passes the raw seek position, e.g. 40, not the shifted progress of -60.
            filterListener.onFilterChanged(et_mac_name.getText().toString(), seekBarRssi.getProgress(), isHide);
        }
    }

    /**
     * Returns the shifted value, from -100 upward.
     */
    public int getCurProgress() {
        return progress;
    }

    public String getCurTextfilter() {
        return textFilter;
    }

    /**
     * True for GONE and also for INVISIBLE.
     */
    public boolean isHidden() {
        return flFilter.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg_trans:
            case R.id.rl_show_filter:
                // The background is visible only while the panel is open, so tapping it always
                // collapses; the header toggles either way.
                setHide(!isHidden());
                break;
            case R.id.iv_delete:
                // Clearing the text fires the watcher, which updates the summary, but no listener
                // call is made.
                et_mac_name.setText("");
                break;
            case R.id.iv_clear:
                et_mac_name.setText("");
                // SeekBar clamps values below its minimum, so with a minimum of 0 this lands on
                // position 0, progress -100.
                seekBarRssi.setProgress(-100);
                if (null!=filterListener) {
                    filterListener.onFilterChanged(et_mac_name.getText().toString(), seekBarRssi.getProgress(), isHidden());
                }
                break;
        }
    }

    /**
     * Only stores the listener; it is first called on the next open, close or clear.
     */
    public void setOnFilterViewListener(OnFilterChangedListener listener) {
        filterListener = listener;
    }
}
