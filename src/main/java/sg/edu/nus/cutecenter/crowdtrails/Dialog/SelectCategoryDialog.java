/*
 * Shows a dialog of eight category toggles for a trail, allowing at most four to be checked at
 * once. In onCreate the buttons are bound, the trail's current categories are checked by matching
 * names from the categoryNames string array, and then listeners are attached that keep a running
 * count. Reaching four disables every unchecked toggle, and dropping below re-enables them.
 * Callers read the result either as button indexes or as a comma-joined string of names.
 */
package sg.edu.nus.cutecenter.crowdtrails.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

public class SelectCategoryDialog extends Dialog {

    ToggleButton[] buttons = new ToggleButton[8];
    /**
     * Reused buffer: every getSelectedCategories call clears and refills this same list, so an
     * earlier returned reference changes too.
     */
    ArrayList<Integer> selectedCategory = new ArrayList<>();
    /**
     * Number of checked toggles. It must match the buttons' checked states, because the limit
     * check compares it with exactly 4.
     */
    int selectedCount = 0;

    Trail trail;

    public SelectCategoryDialog(Context context, Trail trail) {
        super(context);
        this.trail = trail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_category);

        buttons[0] = (ToggleButton) findViewById(R.id.toggleBtn1);
        buttons[1] = (ToggleButton) findViewById(R.id.toggleBtn2);
        buttons[2] = (ToggleButton) findViewById(R.id.toggleBtn3);
        buttons[3] = (ToggleButton) findViewById(R.id.toggleBtn4);
        buttons[4] = (ToggleButton) findViewById(R.id.toggleBtn5);
        buttons[5] = (ToggleButton) findViewById(R.id.toggleBtn6);
        buttons[6] = (ToggleButton) findViewById(R.id.toggleBtn7);
        buttons[7] = (ToggleButton) findViewById(R.id.toggleBtn8);

        // pre-select the selected categories
        if(trail != null) {
            // Button i corresponds to entry i of categoryNames, so the array needs at least eight
            // entries.
            String[] categoryNames = getContext().getResources().getStringArray(R.array.categoryNames);
            for(int i = 0; i < buttons.length; ++i) {
                if(trail.getCategories().contains(categoryNames[i])) {
                    // setChecked runs here before any listener is attached, so these
                    // pre-selections are counted only by the increment below and not twice.
                    buttons[i].setChecked(true);
                    selectedCount++;
                }
            }
        }

        // disable the unselected buttons if selectedCount = 4
        if (selectedCount == 4){
            disableSelection();
        }

        for (int i = 0; i < buttons.length; i++){
            buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked == true){
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }

                    Log.i("debug", "size:" + String.valueOf(selectedCount));

                    // Example: unchecking one of four selected toggles gives a count of 3, so
                    // enableSelection makes the other toggles usable again.
                    if(selectedCount == 4){
                        disableSelection();
                    } else {
                        enableSelection();
                    }
                }
            });
        }


    }

    /**
     * Checked toggles stay enabled, so the user can still uncheck one to free a slot.
     */
    private void disableSelection(){
        for (int i = 0; i<buttons.length; i++){
            if(buttons[i].isChecked() == false){
                buttons[i].setEnabled(false);
            }
        }
    }

    private void enableSelection(){
        for(int i = 0; i<buttons.length; i++){
            if(buttons[i].isChecked() == false){
                buttons[i].setEnabled(true);
            }
        }
    }

    /**
     * Returns the zero-based indexes of checked buttons in ascending order, for example [0, 2]
     * when the first and third are checked.
     */
    public ArrayList<Integer> getSelectedCategories(){
        selectedCategory.clear();
        for(int i=0; i<buttons.length; i++){
            if(buttons[i].isChecked()){
                selectedCategory.add(i);
            }
        }
        return selectedCategory;
    }

    // return an comma separated string of categories
    public String getCategories(){
        String ret = "";
        String[] categoryNames = getContext().getResources().getStringArray(R.array.categoryNames);
        for(int i=0; i<buttons.length; i++) {
            if(buttons[i].isChecked()) {
                // Each name is followed by a comma, so toggles 0 and 2 give "name0,name2," with a
                // trailing comma. With none checked, nothing is appended.
                ret += categoryNames[i] + ",";
            }
        }

        return ret;
    }

}
