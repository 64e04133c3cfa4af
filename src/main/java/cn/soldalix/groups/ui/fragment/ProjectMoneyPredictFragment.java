/*
 * Lets the user pick products for a contract estimate, enter their quantities and amounts, and
 * returns the chosen items with their total as JSON. onActivityCreated turns the incoming text
 * into selectedProducts, keyed by product id. It then walks from the group to its parent id and to
 * the group found for that parent with the argument "5", shows any cached product list, and
 * requests a fresh list whose 1319 response replaces it. Each list passes through
 * clearAllProductDetails before renderProducts builds one AmountCountView per product; those views
 * report edits through onProductChanged and onProductCleared, which keep selectedProducts and the
 * total in step. The confirm button packs the chosen items and the shown total into the "text"
 * extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AmountCountView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 项目金额预估
 */
@FragmentName("ProjectMoneyPredictFragment")
public class ProjectMoneyPredictFragment extends BaseFragment implements View.OnClickListener, AmountCountView.ProductChangeListener, SearchBar.OnSearchListener {

	private LinearLayout productListLayout;

	private String groupNumber;

	protected TextView totalMoneyView;
	protected TextView totalKeyView;

	/**
	 * Contract JSON from the "text" argument. It is null when the argument is absent, which leaves
	 * nothing preselected.
	 */
	private String initialText;
	/**
	 * The full product list from the cache or the network. Each entry passes through
	 * clearAllProductDetails, so productId and productName hold the list's id and name.
	 */
	private List<ContractDetail.ContractProduct> products;

	private String title;

	/**
	 * Read from "can_edit", true by default. When false, rows are disabled, only selected products
	 * are listed and no OK button is shown.
	 */
	protected boolean canEdit;
	private SearchBar searchBar;
	/**
	 * Buffer for search results, reused and rebuilt on each text change.
	 */
	private List<ContractDetail.ContractProduct> filteredProducts = new ArrayList<>();

	/**
	 * Edited or preloaded products, keyed by product id. It is the source of both the total and
	 * the returned order.
	 */
	protected HashMap<Long, ContractDetail.ContractProduct> selectedProducts;

	private void hideKeyboard(Activity activity) {
		// Hides the soft keyboard only when the input method is active and some view has focus
		// with a window token.
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager.isActive()
				&& activity.getCurrentFocus() != null
				&& activity.getCurrentFocus().getWindowToken() != null) {
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
							.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Rebuilds the row views for the given list. An empty list only clears the rows and leaves the
	 * total as it was.
	 */
	private void renderProducts(List<ContractDetail.ContractProduct> list) {
		if (productListLayout == null) {
			return;
		}

		productListLayout.removeAllViews();
		if (Utility.isEmpty((Collection<?>) list)) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (ContractDetail.ContractProduct product : list) {
			// In read-only mode, products without a selection are skipped.
			if (!canEdit && (selectedProducts == null || selectedProducts.get(product.getProductId()) == null)) {
				continue;
			}
			View view = inflater.inflate(R.layout.amount_count_view, productListLayout, false);
			AmountCountView amountCountView = (AmountCountView) view.findViewById(R.id.amount_view);
			amountCountView.setEnabled(canEdit);
			productListLayout.addView(view);
			Long productId = product.getProductId();
			// A selected product binds the selection object rather than the list entry. Its id,
			// number and amount are copied onto the list entry, so re-renders after a search show
			// the same values.
			if (selectedProducts != null && selectedProducts.containsKey(productId)) {
				ContractDetail.ContractProduct contractProduct = selectedProducts.get(productId);
				amountCountView.bindProduct(contractProduct, this);
				product.setId(contractProduct.getId());
				product.setNum(contractProduct.getNum());
				product.setAmount(contractProduct.getAmount());
			} else {
				amountCountView.bindProduct(product, this);
			}

			// Watchers are attached after bindProduct, so the initial values are set before any
			// watcher is in place.
			amountCountView.bindTextWatchers();
		}

		// The total comes from selectedProducts, not from the rendered list, so a search filter
		// does not change it.
		calculateTotal();
	}

	/**
	 * Parses initialText. When it holds products, they replace selectedProducts, keyed by
	 * productId. Returns the parsed order, or null for empty text or when parse returns null.
	 */
	public ContractDetail loadProductOrder() {
		ContractDetail order = null;
		if (!StringUtils.isEmptyText(initialText)) {
			order = ContractDetail.parse(initialText);
			if (order != null) {
				List<ContractDetail.ContractProduct> products = order.getProducts();
				if (products != null && !products.isEmpty()) {
					if (selectedProducts == null) {
						selectedProducts = new HashMap<>();
					}
					selectedProducts.clear();
					for (ContractDetail.ContractProduct item : products) {
						selectedProducts.put(item.getProductId(), item);
					}
				}
			}
		}
		return order;
	}


	@Nullable
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.project_money_predict, container, false);
	}

	/**
	 * Moves a list entry's id and name into productId and productName, then clears id and name.
	 * Example: an entry with id 7 and name "Pump" ends with productId 7, productName "Pump", and
	 * id and name null, so it matches selections keyed by productId.
	 */
	protected void resetProductFields(ContractDetail.ContractProduct p) {
		p.setProductName(p.getName());
		p.setProductId(p.getId());
		p.setId(null);
		p.setName(null);
	}

	@Override
	public void onSearchCleared(SearchBar bar) {
		renderProducts(products);
	}

	@Override
	public void onSearchTextChanged(SearchBar bar, String key) {
		// Renders only the products whose lower-cased name contains key. With no product list, the
		// rows stay empty.
		productListLayout.removeAllViews();

		filteredProducts.clear();
		if (products == null) {
			return;
		}
		List<ContractDetail.ContractProduct> list = new ArrayList<>();
		for (ContractDetail.ContractProduct product : products) {
			if (StringUtils.textOrEmpty(product.getProductName().toLowerCase()).contains(key)) {
				list.add(product);
			}
		}

		filteredProducts.addAll(list);
		renderProducts(filteredProducts);
	}

	@Override
	public void onProductChanged(Long id, ContractDetail.ContractProduct product) {
		if (selectedProducts == null) {
			selectedProducts = new HashMap<>();
		}
		if (selectedProducts.containsKey(id)) {
			selectedProducts.remove(id);
		}
		selectedProducts.put(id, product);
		calculateTotal();
	}

	@Override
	public void onProductCleared(Long id) {
		if (selectedProducts == null) {
			selectedProducts = new HashMap<>();
		}
		if (selectedProducts.containsKey(id)) {
			selectedProducts.remove(id);
		}
		calculateTotal();
	}

	@Override
	protected void onRequestResponse(Response r) {
		// Responses that arrive after the fragment is detached are dropped before any view is
		// touched.
		if (!isAdded()) {
			return;
		}
		int requestId = r.getRequestInfo().getRequestId();
		if (requestId == 1319) {
			ContractDetail orders = (ContractDetail) r.getData();
			// Only a code-1 reply replaces the list shown from the cache.
			if (orders != null && orders.getCode() == 1) {
				products = orders.getProductManages();
				clearAllProductDetails();
				renderProducts(products);
			}
		} else {
			super.onRequestResponse(r);
		}
	}

	public void setTotalText(String money) {
		totalMoneyView.setText(money);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String userId = getCurrentUserId();
		// Selections are loaded before any list is rendered, so the first render can match them.
		loadProductOrder();
		// Each lookup step that finds nothing closes the screen: first the group, then its parent
		// id, then the group for that parent.
		ContentQueries.GroupInfo2 openGroupLevel1 = ContentQueries.GroupInfo2.findByNumber
				(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, userId);
		if (openGroupLevel1 == null) {
			finishCurrent();
			return;
		}
		String topGroupNumber = openGroupLevel1.getPId();
		if (StringUtils.isEmptyText(topGroupNumber)) {
			finishCurrent();
			return;
		}
		ContentQueries.GroupInfo2 topGroup = ContentQueries.GroupInfo2.findByPIdUserType(getActivity(),
				ClassTreeContract.GUris.gUri, topGroupNumber, userId, "5");
		if (topGroup == null) {
			finishCurrent();
			return;
		}
		String topNumber = topGroup.getNumber();
		// The cache file name uses the top group number and "54", the same values passed to the
		// request below.
		String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), topNumber, null, "54"
				, null, null, null, null);
		ContractDetail contractOrder = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, ContractDetail.class);
		if (contractOrder != null && contractOrder.getCode() == 1) {
			products = contractOrder.getProductManages();
			clearAllProductDetails();
			renderProducts(products);
		}

		// The fresh list is requested even when the cache was shown; its response renders the rows
		// again.
		ensureHandler();
		CategoryRequestManager categoryManager = new CategoryRequestManager(getActivity().getApplicationContext());
		categoryManager.getCRMCategoryList(getCurrentUserId(), "54",
				topNumber, true, new WeakRefResponseListener(this));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			Activity activity = getActivity();
			activity.onBackPressed();
		} else if (id == R.id.title_right_img_btn) {
			// msgId holds the string resource for the toast, and each branch that does not return
			// sets it.
			int msgId = 0;
			if (products == null || products.isEmpty()) {
				msgId = R.string.crm_contract_product_empty_toast;
			} else if (selectedProducts == null || selectedProducts.isEmpty()) {
				msgId = R.string.crm_contract_product_input_empty;
			} else {
				// Success path: hides the keyboard and returns the order JSON under "text".
				ContractDetail result = buildResultOrder();
				Intent intent = new Intent();
				intent.putExtra("text", result.toJsonString());

				hideKeyboard(getActivity());
				setResultAndFinish(intent);
				return;
			}
			showShortToast(msgId);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		groupNumber = arguments.getString("group_number");
		if (arguments.containsKey("text")) {
			initialText = arguments.getString("text");
		}
		title = arguments.getString("title");
		// Editing is on unless the caller passes can_edit as false.
		canEdit = arguments.getBoolean("can_edit", true);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleText(this, title);

		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

		productListLayout = (LinearLayout) view.findViewById(R.id.product_list);

		totalMoneyView = (TextView) view.findViewById(R.id.crm_total_money);
		totalKeyView = (TextView) view.findViewById(R.id.crm_total_key);

		// Only an editable screen gets the OK button that leads to buildResultOrder.
		if (canEdit) {
			UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
		}

		searchBar = (SearchBar) view.findViewById(R.id.search_bar);
		searchBar.setOnSearchListener(this);
	}

	/**
	 * Sums getAmount over every selected product with BigDecimal. With no selection, the total
	 * text is blanked and null is returned. Example: amounts 12.5 and 7.25 give "19.75".
	 */
	protected synchronized BigDecimal calculateTotal() {
		if (selectedProducts == null || selectedProducts.isEmpty()) {
			setTotalText("");
			return  null;
		}

		Iterator o = selectedProducts.entrySet().iterator();
		BigDecimal total = new BigDecimal("0");
		while (o.hasNext()) {
			Map.Entry p = (Map.Entry) o.next();
			Object value = p.getValue();
			ContractDetail.ContractProduct productValue = (ContractDetail.ContractProduct) value;
			total = total.add(BigDecimal.valueOf(productValue.getAmount().doubleValue()));
		}

		setTotalText(String.valueOf(total));
		return total;
	}

	public String getTotalText() {
		return totalMoneyView.getText().toString().trim();
	}

	/**
	 * Keeps the selected products whose number and price are both non-null and non-zero. The total
	 * is parsed back from the displayed text, which calculateTotal wrote from every selected
	 * entry. selectedProducts must be non-null here, and onClick checks that before calling.
	 */
	public ContractDetail buildResultOrder() {
		ContractDetail result = new ContractDetail();
		List<ContractDetail.ContractProduct> list = new ArrayList<>();
		for (Map.Entry<Long, ContractDetail.ContractProduct> item : selectedProducts.entrySet()) {
			ContractDetail.ContractProduct p = item.getValue();
			if ((p.getNum() != null && p.getNum() != 0) && p.getPrice() != null && p.getPrice() != 0) {
				list.add(p);
			}
		}
		result.setProducts(list);
		String totalAmount = getTotalText();
		// An empty total text leaves totalAmount unset.
		if (!StringUtils.isEmptyText(totalAmount)) {
			BigDecimal s = new BigDecimal(totalAmount);
			result.setTotalAmount(s.doubleValue());
		}

		return result;
	}

	/**
	 * Normalizes every product in the current list; a null or empty list is left as it is.
	 */
	protected void clearAllProductDetails() {
		if (!Utility.isNotEmpty((Collection<?>) products)) {
			return;
		}
		for (ContractDetail.ContractProduct product : products) {
			resetProductFields(product);
		}
	}
}
