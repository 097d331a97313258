/*
 * Binds a chat list in a RecyclerView from parallel lists read at the same adapter position:
 * messages, messageTypes, bar value arrays, bar labels, header texts and logo flags. The message
 * type is also the view type, so onCreateViewHolder picks the layout and onBindViewHolder fills
 * the matching views. For type 0 rows with data, onBindViewHolder loads weekNames and computes
 * maxBarValue before drawChart reads both and rounds that maximum for the axis. A long press on a
 * row with non-empty text offers copy and delete, and deletion is handed to the ChatFragment.
 */
package app.chat;

import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.db.chart.view.BarChartView;
import com.db.chart.view.Tooltip;
import com.vallerio.instant.R;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * Bar labels for every data set, set in onBindViewHolder right before each drawChart call,
     * which labels both sets with them.
     */
    private String[] weekNames;
    private List<String> messages = null, barLabels = null, headerTexts = null;
    private List<float[]> barValues = null, barValues2 = null;
    /**
     * 0 selects the left layout with an optional chart, 1 the right text-only layout, anything
     * else the header layout; 2 also blocks deletion.
     */
    private List<Integer> messageTypes = null;
    /**
     * Only 1 shows the logo; other values hide it with INVISIBLE, so it keeps its space in the
     * row.
     */
    private List<Integer> logoFlags = null;
    /**
     * Shared between binding and drawing: reset to 0 at the start of every bind, raised by
     * findMax, then rounded up in place by drawChart.
     */
    private int maxBarValue = 2;
    private Context context;
    private ChatFragment listener;

    public ChatAdapter(Context context, ChatFragment frag, List<String> messages,
                       List<float[]> bValues, List<float[]> bValues2, List<Integer> mTypes,
                       List<String> barLabels, List<String> hTexts, List<Integer> isAppShow) {

        this.context = context;
        this.listener = frag;
        this.messages = messages;
        this.barValues = bValues;
        this.barValues2 = bValues2;
        this.messageTypes = mTypes;
        this.barLabels = barLabels;
        this.logoFlags = isAppShow;
        this.headerTexts = hTexts;

    }

    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private TextView messageText, bar1Label, bar2Label, headerText;
        private ImageView logoView;
        private TableRow barRow;
        private BarChartView barChart;

        private ChatViewHolder(View itemView) {
            super(itemView);

            barChart = (BarChartView) itemView.findViewById(R.id.barchart_chat);
            messageText = (TextView) itemView.findViewById(R.id.txt_chat_msg);
            bar1Label = (TextView) itemView.findViewById(R.id.txt_bar1_color);
            bar2Label = (TextView) itemView.findViewById(R.id.txt_bar2_color);
            TextView bar1ColorView = (TextView) itemView.findViewById(R.id.txt_bar1_color_view);
            TextView bar2ColorView = (TextView) itemView.findViewById(R.id.txt_bar2_color_view);
            headerText = (TextView) itemView.findViewById(R.id.txt_chat_header);
            barRow = (TableRow) itemView.findViewById(R.id.tr_bar_color);
            logoView = (ImageView) itemView.findViewById(R.id.img_chat_app_logo);

            itemView.setOnLongClickListener(this);
            
        }

        @Override
        public boolean onLongClick(View v) {
            // Captured as final so the dialog callback copies the text as it was when the press
            // happened.
            final String text = messages.get(k());
            if (!text.equals("")) {
                // Item order matters: index 0 is copy and index 1 is delete, matching the which
                // checks below.
                new AlertDialog.Builder(context).setItems(new String[] {context.getResources().getString(R.string.copy_text_chat),
                        context.getResources().getString(R.string.delete_text_chat)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            ClipboardManager clipboard = (ClipboardManager)
                                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("instant", text);
                            clipboard.setPrimaryClip(clip);

                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(70);
                            Toast.makeText(context, "Message copied", Toast.LENGTH_LONG).show();
                        } else if (which == 1) {
                            Log.e("msg tpe", messageTypes.get(k())+"");
                            // Rows of type 2 are never deleted through this menu; the dialog just
                            // closes.
                            if(messageTypes.get(k()) != 2 ) {
                                listener.deleteMessage(k());
                            }

                        }
                    }
                }).a(R.string.btn_cancel, null).c();
            }
            return false;
        }

    }

    /**
     * Returns the largest of maxValue and the elements, truncated to int; an empty array returns
     * maxValue unchanged. Example: maxValue 0 with {3.7, 12.2, 5} gives 12, as 3.7 sets 3, 12.2
     * sets 12 and 5 is not above 12.
     */
    private int findMax(int maxValue, float[] arr) {
        for (float aArr : arr) {
            if (aArr > maxValue) maxValue = (int) aArr;
        }
        return maxValue;
    }

    /**
     * Adds one or two bar sets coloured from resources, both labelled with weekNames, then derives
     * the axis maximum and step from maxBarValue; both fields must be set before the call.
     */
    private void drawChart(BarChartView barChart, float[] vals1, float[] vals2) {
        try {
            barChart.b();
            barChart.c();

            Tooltip tooltip = new Tooltip(context, R.layout.barchart_tooltip);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tooltip.a(PropertyValuesHolder.ofFloat(View.ALPHA, 1));

                tooltip.b(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            }

            barChart.setTooltips(tooltip);

            f.b.a.c.b barSet1 = new f.b.a.c.b(weekNames, vals1);

            barSet1.d(context.getResources().getColor(R.color.chat_bar1_color));
            barChart.a(barSet1);

            if (vals2 != null) {
                f.b.a.c.b barSet2 = new f.b.a.c.b(weekNames, vals2);

                barSet2.d(context.getResources().getColor(R.color.chat_bar2_color));
                barChart.a(barSet2);
            }

            barChart.setSetSpacing(f.b.a.a.a(0.0F));
            barChart.setBarSpacing(f.b.a.a.a(14.0F));
            barChart.setRoundCorners(f.b.a.a.a(0.0F));

            // Round the axis maximum up and use the rounding factor as the axis step
            int val = 2;

            // Above 20 the maximum rounds up to a multiple of 10 with step max/10: 47 gives val 5,
            // axis 0 to 50 in steps of 5.
            if (maxBarValue > 20) {
                val = (int) Math.ceil(maxBarValue / 10.0);
                maxBarValue = val * 10;
            } else {
                // A zero or negative maximum falls back to an axis of 0 to 2 with step 2.
                if (maxBarValue <= 0) {
                    maxBarValue = 2;
                } else {
                    // Up to 20 the maximum rounds up to an even number with step max/2: 7 gives
                    // val 4 and axis 0 to 8; 20 gives val 10.
                    val = (int) Math.ceil(maxBarValue / 2.0);
                    maxBarValue = val * 2;
                }
            }

            barChart.a(0.0F);

            barChart.a(0, maxBarValue, val);

            barChart.b(false);
            barChart.a(false);

            barChart.a(com.db.chart.view.a.a_2.OUTSIDE);
            barChart.b(com.db.chart.view.a.a_2.OUTSIDE);
            barChart.c(context.getResources().getColor(R.color.white));
            barChart.b(context.getResources().getColor(R.color.white));
            barChart.e();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {

        // Reset on every bind so the axis depends only on this row's values, not on an earlier
        // row.
        maxBarValue = 0;

        if (messageTypes.get(position) == 0) {

            // The legend row is hidden unless labels and both value sets are present. When
            // barValues2 is present, the labels must hold two comma-separated names.
            if (barLabels.get(position) == null || barValues.get(position) == null
                    || barValues2.get(position) == null) {
                // Only hidden here; the VISIBLE call further down restores it on recycled holders
                // when a second set exists.
                holder.barRow.setVisibility(View.GONE);
            }

            if (barValues.get(position) == null) {
                holder.barChart.setVisibility(View.GONE);
            } else {
                holder.barChart.setVisibility(View.VISIBLE);
                holder.barChart.b();

                weekNames = context.getResources().getStringArray(R.array.graph_week_name);

                float[] graphValues = barValues.get(position);

                // Example: first set {2, 5, 9} and second set {4, 11, 3} give 11 here, which
                // drawChart rounds to an axis of 0 to 12 in steps of 6.
                maxBarValue = findMax(maxBarValue, barValues.get(position));

                if (barValues2.get(position) != null) {
                    holder.barRow.setVisibility(View.VISIBLE);

                    String[] barLabelStr = barLabels.get(position).split(",");
                    holder.bar1Label.setText(barLabelStr[0]);
                    holder.bar2Label.setText(barLabelStr[1]);

                    maxBarValue = findMax(maxBarValue, barValues2.get(position));
                }

                // The second set is passed even when null; drawChart then draws only the first.
                ChatAdapter.this.drawChart(holder.barChart, graphValues, barValues2.get(position));
            }

            holder.messageText.setText(messages.get(position));

            int logoFlag = logoFlags.get(position);

            if (logoFlag == 1) {
                holder.logoView.setVisibility(View.VISIBLE);
            } else {
                holder.logoView.setVisibility(View.INVISIBLE);
            }

        } else if (messageTypes.get(position) == 1) {
            holder.messageText.setText(messages.get(position));
        } else {
            holder.headerText.setText(headerTexts.get(position));
        }

    }

    @Override
    public int getItemViewType(int position) {
        // With the message type as view type, holders are only recycled among rows of the same
        // type.
        return messageTypes.get(position);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        int layoutId = R.layout.chat_header_row;

        if (viewType == 0) {
            layoutId = R.layout.chat_row_left;
        } else if (viewType == 1) {
            layoutId = R.layout.chat_row_right;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new ChatViewHolder(view);

    }

}
