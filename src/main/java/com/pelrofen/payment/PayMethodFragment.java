/*
 * Builds the list of payment methods shown in the left pane. onAttach stores the activity before
 * onCreate uses it. onCreate then fills two parallel lists, titles and icons, whose rows depend on
 * market availability and language. onActivityCreated binds them through MyAdapter and installs
 * the host activity as the item click listener. Each item id is the icon's drawable id, so the
 * host can recognise a choice whatever its position.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PayMethodFragment extends Fragment {

	private View rootView;
	private Activity activity;
	/**
	 * Recomputed in onCreate.
	 */
	private boolean marketAvailable = true;
	private ListView listView;
	private ListAdapter adapter;
	/**
	 * Parallel lists: index i holds the title and icon of the same row, so both must always grow
	 * together.
	 */
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<Integer> icons = new ArrayList<Integer>();

	private AdapterView.OnItemClickListener itemClickListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.action_main, null);
		((TextView) rootView.findViewById(R.id.device)).setText(Html
				.fromHtml(getString(R.string.payment_device_id,
						Util.getDeviceID())));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		adapter = new MyAdapter(titles, icons);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Without the market row, row 0 is the mobile method, so it is checked to match the host's
		// initial right pane.
		if (marketAvailable == false)
			listView.setItemChecked(0, true);

		try {
			// If the host does not implement the listener, the cast fails, the exception is
			// caught, and the list gets no click listener.
			itemClickListener = (AdapterView.OnItemClickListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
			itemClickListener = null;
		}

		if (itemClickListener != null)
			listView.setOnItemClickListener(itemClickListener);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity stored in onAttach, which runs before onCreate.
		marketAvailable = Util.isAndroidMarketAvailable(activity);

		// Row order is market, mobile, pc, Alipay, already purchased. With the market present and
		// language "zh_CN", that gives 5 rows; with neither, it gives 3.
		if (marketAvailable) {
			titles.add(getString(R.string.payment_method_market));
			icons.add(R.drawable.android_market_logo);
		}

		titles.add(getString(R.string.payment_method_mobile));
		icons.add(R.drawable.mobile_device);

		titles.add(getString(R.string.payment_method_pc));
		icons.add(R.drawable.pc);

		String language = UnlockAppActivity.getLanguage(activity);
		if (language.startsWith("zh")) {
			titles.add(getString(R.string.buy_licence_alipay));
			icons.add(R.drawable.alipay_logo);
		}

		titles.add(getString(R.string.payment_method_have_purchase));
		icons.add(R.drawable.payment_activation);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	// item ids are the drawable resource ids of the icons
	public class MyAdapter extends BaseAdapter {
		private ArrayList<String> titles;
		private ArrayList<Integer> icons;

		/**
		 * Keeps references to the lists it is given, the fragment's own lists, without copying
		 * them.
		 */
		public MyAdapter(ArrayList titles, ArrayList icons) {
			this.titles = titles;
			this.icons = icons;
		}

		@Override
		public int getCount() {
			// The row count comes from icons, which has the same length as titles.
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item objects; clicks are told apart by getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The Integer drawable id is unboxed and widened to long, which becomes the id passed
			// to onItemClick.
			return icons.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; a new one is inflated only when none is given.
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(),
						R.layout.item_action, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.title);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.icon);

			textView.setText(titles.get(position));
			imageView.setImageResource(icons.get(position));
			return convertView;
		}
	}

}
