/*
 * Displays one protocol account as a vertical form and writes edits straight back into it. setData
 * keeps a reference to the given ProtocolAccount, fills the title and both inputs, and switches
 * between the account and password rows and the default row. The two text watchers then copy each
 * change into that same object while it is set, so the caller reads the edited values from the
 * object it passed in.
 */
package cn.soldalix.architecture.evrovex.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

public class ProtocolView extends LinearLayout {

  private View accountItem;
  private View passwordItem;
  private View defaultItem;
  /**
   * Shared with the caller, since the watchers change this object in place. It is null until
   * setData runs, and while it is null typing changes nothing.
   */
  private EvroVexResp.ProtocolAccount protocolData;
  private EditText accountInput;
  private EditText passwordInput;

  public ProtocolView(Context context) {
    this(context, null);
  }

  public ProtocolView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProtocolView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    setOrientation(LinearLayout.VERTICAL);
    // Inflating into this view must come before the lookups below, because they all search the
    // inflated children.
    LayoutInflater.from(getContext()).inflate(R.layout.evrovex_protocol_view, this);
    defaultItem = findViewById(R.id.default_item);
    UIAction.bindRightAlignedItem(this, R.id.default_item, R.string.default_protocol);
    accountItem = findViewById(R.id.account);
    passwordItem = findViewById(R.id.password);

    // Both rows use the same item layout, so each row's EditText is found by the shared id edit
    // inside that row.
    accountInput = findEditText(R.id.account, R.string.input_account);
    passwordInput = findEditText(R.id.password, R.string.input_password);
    accountInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // setText in setData also fires this watcher, and protocolData is already assigned by
        // then, so the loaded values are written back. A null account therefore becomes an empty
        // string.
        if (protocolData != null) {
          protocolData.account = s.toString();
        }
      }
    });

    passwordInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (protocolData != null) {
          protocolData.password = s.toString();
        }
      }
    });
  }

  /**
   * Finds the row by itemRes, then its child with id edit, and sets the hint. If the row is not
   * found, findViewById returns null and the next call throws.
   */
  public EditText findEditText(int itemRes, @StringRes int hintRes) {
    View v = findViewById(itemRes);
    EditText editText = v.findViewById(R.id.edit);
    editText.setHint(hintRes);
    return editText;
  }

  public void setData(EvroVexResp.ProtocolAccount data) {
    this.protocolData = data;
    // A null argument only clears the reference. The title, inputs and row visibility keep
    // whatever they showed before.
    if (data != null) {
      UIAction.setChildSectionTitle(this, R.id.section, StringUtils.nullToEmpty(data.name));
      accountInput.setText(StringUtils.nullToEmpty(data.account));
      passwordInput.setText(StringUtils.nullToEmpty(data.password));

      // protocol type "1" is the default protocol: no account or password input
      boolean isDefaultProtocol = "1".equals(data.protocolType);
      accountItem.setVisibility(isDefaultProtocol ? View.GONE : View.VISIBLE);
      passwordItem.setVisibility(isDefaultProtocol ? View.GONE : View.VISIBLE);
      defaultItem.setVisibility(isDefaultProtocol ? View.VISIBLE : View.GONE);
    }
  }
}
