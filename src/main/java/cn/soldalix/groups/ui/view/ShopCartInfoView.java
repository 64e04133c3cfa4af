/*
 * Shows one shopping cart line: the goods icon, name, chosen styles, quantity, and either the line
 * total or an off-shelf notice. The child views are looked up in onFinishInflate, so this view
 * must be inflated from a layout before setCartInfo is called.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.math.BigDecimal;
import java.util.List;

public class ShopCartInfoView extends RelativeLayout {

	private ImageView iconView;
	private TextView nameView;
	private TextView priceView;
	private TextView typeView;
	private TextView numberView;
	
	public ShopCartInfoView(Context context) {
		super(context);
	}

	public ShopCartInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShopCartInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShopCartInfoView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.icon);
		nameView = (TextView) findViewById(R.id.name);
		priceView = (TextView) findViewById(R.id.price);
		typeView = (TextView) findViewById(R.id.type);
		numberView = (TextView) findViewById(R.id.number);
	}
	

	public void setCartInfo(ShopData.CartRecord cartRecord) {
		ImageLoaderUtils.displayGoodsShopSmall(iconView, cartRecord.getGoodsLogo());
		nameView.setText(StringUtils.nullToEmpty(cartRecord.getGoodsName()));
		String status = cartRecord.getGoodsStatus();
		// A missing count is shown and multiplied as 0, so the total becomes 0.
		int count = cartRecord.getCount() == null ? 0 : cartRecord.getCount();
		// The status "d" replaces the price with the shop_obtained text in the warning color.
		if ("d".equals(status)) {
			priceView.setTextColor(getResources().getColor(R.color.text_warn));
			priceView.setText(getContext().getString(R.string.shop_obtained));
		} else {
			priceView.setTextColor(getResources().getColor(R.color.share_cancel_color));
			// The line total is the unit price times the count, worked out with BigDecimal.valueOf
			// so the text avoids binary rounding noise. For example, 19.9 × 3 gives "59.7". A
			// missing price counts as 0.
			double price = cartRecord.getGoodsPrice() == null ? 0.0 : cartRecord.getGoodsPrice().doubleValue();
			priceView.setText(getContext().getString(R.string.shop_money_fmt,
					BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(count)).toPlainString()));
		}
		numberView.setText(getContext().getString(R.string.shop_number_fmt, count));
		List<ShopData.StyleInfo> styles = cartRecord.getStyles();
		if (styles != null && !styles.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (ShopData.StyleInfo styleInfo : styles) {
				sb.append(styleInfo.getStyleName()).append(" ");
			}
			// Removes the trailing space left by the loop. For example, the styles "Red" and "L"
			// become "Red L".
			sb.deleteCharAt(sb.length() - 1);
			typeView.setText(sb.toString());
		} else {
			typeView.setText("");
		}
		
	}
	
	
}
