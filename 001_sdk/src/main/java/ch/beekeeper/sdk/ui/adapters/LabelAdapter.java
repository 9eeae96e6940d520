/*
 * Shows a set of text labels as outlined, tinted chips inside a flow layout, plus a "..." chip for
 * labels that do not fit. addLabels stores the stream id, the labels and the optional marked
 * label, then calls dataChanged so the layout redraws. Each chip is colored from the board's main
 * color at render time. The marked label gets a thicker outline and is never clickable. Every
 * other label opens a stream filtered by that label, but only when the stream id is positive.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.fragments.BeekeeperStreamByLabel;

public class LabelAdapter extends FlowLayoutAdapter {
	private Context context;
	private int streamId;
	private String[] labels = new String[] {};
	private String markLabel;
	private ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	public LabelAdapter(Context context) {
		this.context = context;
		this.layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void addLabels(int streamId, String labels[], String markLabel) {
		this.streamId = streamId;
		this.labels = labels;
		this.markLabel = markLabel;
		dataChanged();
	}

	@Override
	public View getItemView(View convertView, ViewGroup parent, int position) {
		BeekeeperColors colors = BeekeeperBoard.getBeekeeperFragment().getColors();
		// The colors are read on every call, so chips pick up the current theme. A null markLabel
		// makes equals return false, so every label stays clickable.
		return getLabelView((TextView) convertView, parent, labels[position], colors.getMain(), !labels[position].equals(markLabel));
	}

	/**
	 * Both item chips and the abbreviation chip come from here, so a reused TextView is fully
	 * restyled each time. That includes clearing its click listener.
	 */
	private View getLabelView(TextView v, ViewGroup parent, final String content, int color, boolean enableTrigger) {
		// reuse or create new label
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (TextView) inflater.inflate(R.layout.beekeeper_label_view, parent, false);
		}

		// set content
		v.setText(content);

		// set color and width for label
		GradientDrawable shape = new GradientDrawable();
		// The fill uses the stroke color at alpha 25 of 255, which is about 10% opacity, so the
		// chip reads as a light wash of the same hue.
		shape.setColor(Color.argb(25, Color.red(color), Color.green(color), Color.blue(color)));
		int width = context.getResources().getDimensionPixelSize(R.dimen.beekeeper_cell_stroke_width);
		// The marked label stands out by stroke width alone. For example, a 2 px dimension becomes
		// 6 px.
		if (content.equals(markLabel))
			width *= 3;

		// set click listener or remove it
		if (streamId > 0 && enableTrigger)
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// This runs only for positive stream ids and unmarked labels. The else branch
					// nulls the listener so a recycled chip cannot keep a previous label's action.
					BeekeeperBoard.getBeekeeperFragment().pushFragment(BeekeeperStreamByLabel.newInstance(streamId, content));
				}
			});
		else
			v.setOnClickListener(null);

		shape.setStroke(width, color);

		// setBackground exists only from API 16, so older devices use the deprecated setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			v.setBackgroundDrawable(shape);
		else
			v.setBackground(shape);
		v.setTextColor(color);
		v.setLayoutParams(layoutParams);

		return v;
	}

	@Override
	public View getAbbreviationView(ViewGroup parent) {
		// The "..." chip uses a neutral color and is never clickable, since enableTrigger is
		// false.
		return getLabelView(null, parent, "...", context.getResources().getColor(R.color.beekeeper_default_button), false);
	}

	@Override
	public int getCount() {
		return labels.length;
	}

}
