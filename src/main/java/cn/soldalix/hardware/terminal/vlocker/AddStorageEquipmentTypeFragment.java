/*
 * Collects one name from a text field and returns it to the calling screen as the "text" extra of
 * the result intent when the title bar's confirm image is tapped. The field is bound in
 * onViewCreated, and an empty entry shows a hint toast and leaves the screen open with no result
 * set.
 */
package cn.soldalix.hardware.terminal.vlocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("AddStorageEquipmenTypeFragment")
public class AddStorageEquipmentTypeFragment extends TitleBarFragment {
  private EditText mTextInput;

  @Override
  protected void onRightImageClicked(View view, int res) {
    super.onRightImageClicked(view, res);
    String name = mTextInput.getText().toString();
    // Emptiness is judged by StringUtils.isEmpty, and returning here means setResultAndFinish is
    // never reached, so the caller gets no result for this tap.
    if (StringUtils.isEmpty(name)) {
      showShortToast(R.string.reply_footer_panel_hint_text);
      return;
    }

    Intent intent = new Intent();
    intent.putExtra("text", name);
    setResultAndFinish(intent);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mTextInput = (EditText) view.findViewById(R.id.edit);

    UIAction.setTitleRes(this, R.string.add_equipment);
    UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
  }

  @Override
  protected int popFragment() {
    return R.layout.add_storage_equipmen_type_fragment;
  }
}
