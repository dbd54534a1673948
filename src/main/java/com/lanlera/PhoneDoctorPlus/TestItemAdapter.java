package com.lanlera.PhoneDoctorPlus;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.util.Checkup;
import com.lanlera.PhoneDoctorPlus.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The item list of a one-touch run. Each test item is one row (a group without children): its
 * icon, its name, and its state, which is a spinner while the item runs and a pass or fail mark
 * once it has a result. Rows follow the run order of Constants.ONE_TOUCH_SORT, so the list scrolls
 * down one row per result as Ongoing expects; items outside that order come last.
 */
public class TestItemAdapter extends BaseExpandableListAdapter {
    /** Row state, also kept as the tag of the state view. */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PASS = 2;
    public static final int STATE_FAIL = 3;

    /** Design units of the 1080 x 1920 grid; 120 is Ongoing's TEST_ITEM_TEXT_HEIGHT. */
    private static final int ROW_HEIGHT = 120;
    private static final int ICON_SIZE = 90;
    private static final int STATE_SIZE = 70;
    private static final String PACKAGE_NAME = "com.lanlera.PhoneDoctorPlus2";

    private final Context context;
    private final List<Checkup> items = new ArrayList<>();
    private final int oriWidth;
    private final int heightPixels;
    private final int widthPixels;
    private final SparseArray<Boolean> results = new SparseArray<>();
    private int currentStep = -1;
    private boolean isAdv = false;

    public TestItemAdapter(Context context, Checkup[] checkups, int oriWidth, int heightPixels, ExpandableListView listView) {
        this.context = context;
        this.oriWidth = oriWidth;
        this.heightPixels = heightPixels;
        this.widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        if (checkups != null) {
            List<Checkup> rest = new ArrayList<>();
            for (Checkup checkup : checkups) {
                rest.add(checkup);
            }
            for (int id : Constants.ONE_TOUCH_SORT) {
                for (int i = 0; i < rest.size(); i++) {
                    if (rest.get(i).itemId == id) {
                        items.add(rest.remove(i));
                        break;
                    }
                }
            }
            items.addAll(rest);
        }
        // The rows have no children, so a tap must not try to expand them.
        if (listView != null) {
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        }
    }

    /** Advanced rows sit on the dark advanced background, so their text is white. */
    public void setAdv(boolean isAdv) {
        this.isAdv = isAdv;
        notifyDataSetChanged();
    }

    /** Marks the item being tested; -1 marks none. */
    public void setCurrentStep(int itemId) {
        currentStep = itemId;
        notifyDataSetChanged();
    }

    public void setResult(int itemId, Boolean pass) {
        results.put(itemId, pass);
        notifyDataSetChanged();
    }

    /** The state a row shows: a result wins over running. */
    public int getState(int itemId) {
        Boolean pass = results.get(itemId);
        if (pass != null) {
            return pass ? STATE_PASS : STATE_FAIL;
        }
        return itemId == currentStep ? STATE_RUNNING : STATE_IDLE;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).itemId;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Checkup checkup = items.get(groupPosition);
        Layer row = new Layer(context, widthPixels, heightPixels);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, row.calH(ROW_HEIGHT)));
        int state = getState(checkup.itemId);
        if (state == STATE_RUNNING) {
            row.setBackgroundColor(isAdv ? 0x33FFFFFF : 0x1A00B3E3);
        }

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconId = findIcon(checkup);
        if (iconId != 0) {
            icon.setImageResource(iconId);
        }
        row.addLayer(icon, 60, (ROW_HEIGHT - ICON_SIZE) / 2, ICON_SIZE, ICON_SIZE);

        TextView name = new TextView(context);
        name.setText(itemName(checkup));
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        name.setSingleLine(true);
        name.setTextColor(isAdv ? Color.WHITE : 0xFF446D8C);
        row.addLayer(name, 60 + ICON_SIZE + 40, 0, oriWidth - (60 + ICON_SIZE + 40) - STATE_SIZE - 100, ROW_HEIGHT);

        View stateView;
        if (state == STATE_RUNNING) {
            stateView = new ProgressBar(context);
        } else {
            ImageView mark = new ImageView(context);
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (state == STATE_PASS) {
                mark.setImageResource(R.drawable.checkup_test_pass);
            } else if (state == STATE_FAIL) {
                mark.setImageResource(R.drawable.checkup_test_failed);
            }
            stateView = mark;
        }
        stateView.setTag(state);
        row.addLayer(stateView, oriWidth - STATE_SIZE - 60, (ROW_HEIGHT - STATE_SIZE) / 2, STATE_SIZE, STATE_SIZE);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return new View(context);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /** The item's own icon, else the generic checkup_test icon named after the part behind "btn_". */
    private int findIcon(Checkup checkup) {
        int id = context.getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + checkup.itemImgName, null, null);
        if (id == 0 && checkup.itemImgName.contains("btn_")) {
            id = context.getResources().getIdentifier(PACKAGE_NAME + ":drawable/checkup_test"
                    + checkup.itemImgName.split("btn_")[1], null, null);
        }
        return id;
    }

    /** The string named by item_name, else the raw name. */
    private String itemName(Checkup checkup) {
        int id = context.getResources().getIdentifier(PACKAGE_NAME + ":string/" + checkup.itemName, null, null);
        return id != 0 ? context.getString(id) : checkup.itemName;
    }
}
