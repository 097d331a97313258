/*
 * Renders one list row per place, each a styled sentence about time spent there, with a signed
 * percentage change added when the change is nonzero. The three lists passed in are parallel and
 * read at the same position, and labels alone sets the row count. Rows are recycled through a
 * ViewHolder stored as the view tag.
 */
package com.vallerio.report;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.oem.SleepTracker;

import com.vallerio.instant.R;

import java.text.DecimalFormat;
import java.util.List;

public class PlaceListAdapter extends BaseAdapter {

	private Context context;
	private List<String> labels;
	private List<Integer> amount;
	private List<Float> percentage;
	private DecimalFormat percentageFormat;

	public PlaceListAdapter(Context context, List<String> labels, List<Integer> amount, List<Float> percentage) {

		this.context = context;
		this.labels = labels;
		this.amount = amount;
		this.percentage = percentage;
		// Up to two decimals with no trailing zeros, so 3.0 prints as "3" and -4.25 as "-4.25".
		this.percentageFormat = new DecimalFormat("#.##");
	}

	@Override
	public int getCount() {
		// Only labels is measured, so amount and percentage must hold at least as many entries as
		// labels.
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// A null convertView means there is no row to reuse, so one is inflated and its text view
		// is cached in a holder tag; later reuse then skips the lookup.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = mInflater.inflate(R.layout.place_other_list_row, null);
			holder = new ViewHolder();
			ImageView placeImage = (ImageView) vi.findViewById(R.id.img_place);
			holder.detailsText = (TextView) vi.findViewById(R.id.txt_place_details);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
			String timeText = "";
			// A zero percentage means there is no change to show, so the sentence ends at the
			// label with no percentage suffix.
			if (percentage.get(position) == 0) {
				timeText = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">"
						+ context.getString(R.string.you_spent_home) + " </font>" + SleepTracker.formatMinutesLong(context, amount.get(position))
						+ " " + context.getString(R.string.you_spent_home2) + " " + labels.get(position);
			} else {
				String color;
				// A positive change gets a green "+" prefix, while a negative one is shown in red
				// and the formatter prints its minus sign.
				if (percentage.get(position) > 0) {
					color = "<font color=" + context.getResources().getColor(R.color.report_green_color) + ">" + "+"
							+ percentageFormat.format(percentage.get(position)) + "%</font>";
				} else {
					color = "<font color=" + context.getResources().getColor(R.color.report_red_color) + ">"
							+ percentageFormat.format(percentage.get(position)) + "%</font>";
				}
				timeText = "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">"
						+ context.getString(R.string.you_spent_home) + " </font>" + SleepTracker.formatMinutesLong(context, amount.get(position))
						+ " " + context.getString(R.string.you_spent_home2) + " " + labels.get(position) + "(</font>"
						+ color + "<font color=" + context.getResources().getColor(R.color.report_black_txt_color) + ">)";
			}
			// The SPANNABLE buffer keeps the font-color spans that Html.fromHtml produces.
			holder.detailsText.setText(Html.fromHtml(timeText),
					TextView.BufferType.SPANNABLE);
		return vi;
	}

	static class ViewHolder {
		TextView detailsText;
	}
}
