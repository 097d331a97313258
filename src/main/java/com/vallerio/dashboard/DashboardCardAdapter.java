/*
 * Shows the dashboard as a RecyclerView of cards, where the list cardTypes holds one card type (0
 * to 6) per row and each type is also its own view type. onCreateViewHolder inflates the layout
 * for a type and commits a fragment into it, choosing the classic or new fragment from
 * PREF_IS_CLASSIC_DASHBOARD. As a RowDragListener, it reorders the list on drag and removes a card
 * on swipe with a snackbar undo. After each of these changes it writes the resulting order as JSON
 * to PREF_UPDATED_LIST. insertCard and removeCard only notify, so the caller must already have
 * changed the list.
 */
package com.vallerio.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.vallerio.instant.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dashboard.AppUsageFragment;
import app.dashboard.FitnessDashboardFragment;
import app.dashboard.InAppDashboardFragment;
import app.dashboard.PlaceDashboardFragment;
import app.oem.SharedPrefs;

public class DashboardCardAdapter extends RecyclerView.Adapter<DashboardCardAdapter.CardViewHolder> implements RowDragListener{

    /**
     * Used as the Context for every SharedPrefs read and write, and for its support fragment
     * manager when card fragments are committed.
     */
    private FragmentActivity activity;
    private SharedPrefs prefs = new SharedPrefs();
    /**
     * The constructor replaces this empty list with the caller's list object itself, not a copy,
     * so changes made by either side are seen by the other; indexes in it are adapter positions.
     */
    private ArrayList<Integer> cardTypes = new ArrayList<>();
    /**
     * Holds the JSON string most recently written to PREF_UPDATED_LIST by saveCardOrder or
     * onRowMove.
     */
    private String lastJson;

    /**
     * DashboardDragCallback calls onDecline when a drag or swipe starts on this holder and
     * onAccept when the row is released; both are empty here, so a holder keeps no per-card state.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements ActionCallback {

        public CardViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onDecline() {
        }

        @Override
        public void onAccept() {
        }
    }

    public DashboardCardAdapter(FragmentActivity activity, ArrayList<Integer> cardTypes) {
        this.activity = activity;
        this.cardTypes = cardTypes;
    }

    @Override
    public int getItemCount() {
        return cardTypes.size();
    }

    /**
     * The id is the position itself, so a card's id changes whenever it moves or a card above it
     * is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onRowDrag(final int position, final RecyclerView recyclerView) {
        // The type is read before removal so that the undo action can put the same card back at
        // the same position.
        final int cardType = cardTypes.get(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
        cardTypes.remove(position);
        notifyDataSetChanged();
        // A type outside 0 to 6 keeps this text in the snackbar message.
        String cardName = "temp";
        switch (cardType) {
            case 0:
                cardName = "Phone usage";
                break;
            case 1:
                cardName = "App usage";
                break;
            case 2:
                cardName = "Fitness";
                break;
            case 3:
                cardName = "In App";
                break;
            case 4:
                cardName = "Place";
                break;
            case 5:
                cardName = "Sleep";
                break;
            case 6:
                cardName = "Graph";
                // Only the graph card also has a visibility flag; it is cleared here and set back
                // to true by the undo action.
                prefs.putBoolean(activity, "PREF_GRAPH_CARD", false);
                break;
        }
        final String finalCardName = cardName;
        Snackbar snackbar = Snackbar.make(recyclerView, cardName + " card removed", Snackbar.LENGTH_LONG);
        // The listener captures position, cardType and recyclerView; for example, removing type 2
        // at position 1 turns [0,2,5] into [0,5], and pressing UNDO inserts 2 at index 1 to give
        // [0,2,5] again, then saves that order.
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardTypes.add(position,cardType);
                if (cardType == 6) {
                    prefs.putBoolean(activity, "PREF_GRAPH_CARD", true);
                }
                notifyItemInserted(position);
                recyclerView.scrollToPosition(position);
                saveCardOrder();
                Snackbar.make(recyclerView, finalCardName + " card restored!", Snackbar.LENGTH_LONG).show();
            }
        });
        snackbar.show();
        // The order without the removed card is saved at once, so it is kept even if UNDO is never
        // pressed.
        saveCardOrder();
    }

    /**
     * The edit dialog has already added the card to the shared list at position.
     */
    public void insertCard(int position) {
        notifyItemInserted(position);
    }

    /**
     * The edit dialog has already removed the card that stood at position from the shared list.
     */
    public void removeCard(int position) {
        notifyItemRemoved(position);
        // Rows from position to the end are marked changed because each of their positions dropped
        // by one.
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * Writes cardTypes in order as an array of objects with one Data field each, for example
     * [2,0,6] becomes [{"Data":2},{"Data":0},{"Data":6}]; an empty list writes [].
     */
    private void saveCardOrder() {
        // update the prefs array
        JSONArray json = new JSONArray();
        for (int data : cardTypes) {
            JSONObject object = new JSONObject();
            try {
                object.put("Data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.put(object);
        }
        lastJson = json.toString();
        prefs.putString(activity, "PREF_UPDATED_LIST", lastJson);
    }

    /**
     * viewType is the card type from getItemViewType, so a card's fragment is committed only when
     * a holder for its type is created, not on each bind. One transaction is begun per call, and
     * each branch commits it at most once.
     */
    @Override
    public DashboardCardAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // create a new view
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_device_usage_layout, parent, false);
                try {
                    // PREF_IS_CLASSIC_DASHBOARD, default false, picks the classic fragment and tag
                    // when true; otherwise the app.dashboard fragment and a tag starting with
                    // newDashboard are used.
                    if (prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false)) {
                        transaction.replace(R.id.drag_dashboard_device_fragment, new DeviceUsageFragment(), "dashboardDeviceFragment");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.drag_dashboard_device_fragment, new app.dashboard.DeviceUsageFragment(), "newDashboardDeviceFragment");
                        transaction.commit();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_app_usage_layout, parent, false);
                try {
                    if (prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false)) {
                        transaction.replace(R.id.drag_dashboard_app_fragment, new DashBoardAppUsageFragment(), "dashboardAppsFragment");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.drag_dashboard_app_fragment, new AppUsageFragment(), "newDashboardAppsFragment");
                        transaction.commit();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_fitness_layout, parent, false);
                try {
                    if (prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false)) {
                        transaction.replace(R.id.drag_dashboard_health_fragment, new FitnessFragment(), "dashboardHealthFragment");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.drag_dashboard_health_fragment, new FitnessDashboardFragment(), "newDashboardHealthFragment");
                        transaction.commit();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_in_app_layout, parent, false);
                // Subscribed users get the in-app layout with no fragment committed into its
                // container; a fragment is added only when PREF_USER_SUBSCRIPTION is false, which
                // is also its default.
                if (!prefs.getBoolean(activity, "PREF_USER_SUBSCRIPTION", false)) {
                    boolean isClassic = prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false);
                    try {
                        if (isClassic) {
                            transaction.replace(R.id.drag_dashboard_in_app_fragment, new DashboardInAppFragment(), "dashboardInAppFragment");
                            transaction.commit();
                        } else {
                            transaction.replace(R.id.drag_dashboard_in_app_fragment, new InAppDashboardFragment(), "newDashboardInAppFragment");
                            transaction.commit();
                        }

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_place_layout, parent, false);
                boolean isClassic = prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false);
                try {
                    if (isClassic) {
                        transaction.replace(R.id.drag_dashboard_place_fragment, new DashboardPlaceFragment(), "dashboardPlaceFragment");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.drag_dashboard_place_fragment, new PlaceDashboardFragment(), "newDashboardPlaceFragment");
                        transaction.commit();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 5: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_sleep_layout, parent, false);
                boolean isClassic = prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false);
                try {
                    if (isClassic) {
                        transaction.replace(R.id.drag_dashboard_sleep_fragment, new SleepFragment(), "dashboardSleepFragment");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.drag_dashboard_sleep_fragment, new app.dashboard.SleepFragment(), "newDashboardSleepFragment");
                        transaction.commit();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // The graph card has a single fragment and does not read the classic setting.
            case 6:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_graph_layout, parent, false);
                try {
                    transaction.replace(R.id.drag_dashboard_graph_fragment, new DashboardGraphFragment(), "dashboardGraphFragment");
                    transaction.commit();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Any unknown type falls back to the device usage card, the same as type 0.
            default: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_device_usage_layout, parent, false);
                boolean isClassic = prefs.getBoolean(activity, "PREF_IS_CLASSIC_DASHBOARD", false);
                try {
                    if (isClassic) {
                        transaction.replace(R.id.drag_dashboard_device_fragment, new DeviceUsageFragment(), "dashboardDeviceFragment");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.drag_dashboard_device_fragment, new app.dashboard.DeviceUsageFragment(), "newDashboardDeviceFragment");
                        transaction.commit();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return new CardViewHolder(v);
    }

    /**
     * Neighbours are swapped one step at a time from fromPosition to toPosition, so cardTypes
     * matches the screen for moves of any length.
     */
    @Override
    public boolean onRowMove(int fromPosition, int toPosition) {
        // For fromPosition 1 and toPosition 3 with [A,B,C,D], swap(1,2) gives [A,C,B,D] and
        // swap(2,3) gives [A,C,D,B], so the card at 1 ends at 3 and the two cards between shift up
        // by one.
        try {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(cardTypes, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(cardTypes, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            // update the prefs array
            JSONArray json = new JSONArray();
            // Builds the same JSON as saveCardOrder inline; here a failure jumps to the outer
            // catch, which prints it and skips writing the order.
            for (int data : cardTypes) {
                JSONObject object = new JSONObject();
                object.put("Data", data);
                json.put(object);
            }

            lastJson = json.toString();
            prefs.putString(activity, "PREF_UPDATED_LIST", lastJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // true is returned even when the catch ran, so the touch helper treats every move as done.
        return true;
    }

    /**
     * The card type is used directly as the view type, so holders are reused only between cards of
     * the same type and onCreateViewHolder can switch on it.
     */
    @Override
    public int getItemViewType(int position) {
        return cardTypes.get(position);
    }

    /**
     * Binding is empty because a card's content is set up once in onCreateViewHolder through its
     * fragment and does not depend on position.
     */
    @Override
    public void onBindViewHolder(DashboardCardAdapter.CardViewHolder holder, final int position) {
    }
}
