/*
 * Lets the user pick one of three text sizes: default, larger or largest. The setting is kept in
 * the shared localization object. onCreateView inflates the layout, labels and wires the three
 * buttons, and then reads the stored size to mark the current choice with a check drawable on the
 * button's right side. A tap stores the new size, moves the check to that button and leaves the
 * screen through the activity's back handling. The screen title is recomputed by updateTitle, both
 * at creation and on each language change.
 */
package app.norreLia;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TextSizeSettingFragment  extends BaseFragment {

    Button smallSizeButton;
    Button midSizeButton;
    Button largeSizeButton;
    Drawable img;
    View loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initRootView( R.layout.select_text_size, inflater, container);

        // setCompoundDrawables draws the drawable using its own bounds, so these bounds must be
        // set first; here they are a 30 by 30 pixel square.
        img = getResources().getDrawable(R.drawable.is_selected);
        img.setBounds(0, 0, 30, 30);
        // This is the size stored at creation time; only the switch at the end uses it, to mark
        // the initial selection.
        norreLiaLocalization.NavigatorTextSize ts = norreLiaLocalization.sharedLocalization().getTextSize();

        String defaultSize = getString(R.string.DefaultSize);
        smallSizeButton = (Button) findViewById(R.id.smallSizeButton);
        smallSizeButton.setText(defaultSize);
        smallSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the fragment is no longer attached, getActivity returns null and the tap is
                // ignored, so nothing is stored.
                if (getActivity() != null) {
                    norreLiaLocalization.sharedLocalization().setTextSize(norreLiaLocalization.NavigatorTextSize.DEFAULT_SIZE);
                    // The check is moved before leaving, so exactly one of the three buttons
                    // carries the drawable.
                    smallSizeButton.setCompoundDrawables(null, null, img, null);
                    midSizeButton.setCompoundDrawables(null, null, null, null);
                    largeSizeButton.setCompoundDrawables(null, null, null, null);
                    // Going back right after the choice closes this screen; if the activity's back
                    // stack is empty at this point, ToolbarActivity finishes instead.
                    getActivity().onBackPressed();
                }
            }
        });
        String larger = getString(R.string.Larger);
        midSizeButton = (Button) findViewById(R.id.midSizeButton);
        midSizeButton.setText(larger );
        midSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    norreLiaLocalization.sharedLocalization().setTextSize(norreLiaLocalization.NavigatorTextSize.LARGER);
                    smallSizeButton.setCompoundDrawables(null, null, null, null);
                    midSizeButton.setCompoundDrawables(null, null, img, null);
                    largeSizeButton.setCompoundDrawables(null, null, null, null);
                    getActivity().onBackPressed();
                }
            }
        });
        String largest = getString(R.string.Largest);
        largeSizeButton = (Button) findViewById(R.id.largeSizeButton);
        // Only the largest label passes through the traditional-to-simplified conversion; the
        // other two labels are shown exactly as loaded.
        largeSizeButton.setText( TC2SCManager.sharedManager().scStringWithTCString(largest));
        largeSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    norreLiaLocalization.sharedLocalization().setTextSize(norreLiaLocalization.NavigatorTextSize.LARGEST);
                    smallSizeButton.setCompoundDrawables(null, null, null, null);
                    midSizeButton.setCompoundDrawables(null, null, null, null);
                    largeSizeButton.setCompoundDrawables(null, null, img, null);
                    getActivity().onBackPressed();
                }
            }
        });

        // The content description with the selected suffix is set only on the button that matches
        // the stored size, so a screen reader announces which one is current; for example, with
        // LARGER stored it reads the Larger text followed by the selected text.
        switch (ts){
            case DEFAULT_SIZE:
                smallSizeButton.setCompoundDrawables(null, null, img, null);
                midSizeButton.setCompoundDrawables(null, null, null, null);
                largeSizeButton.setCompoundDrawables(null, null, null, null);
                smallSizeButton.setContentDescription(getString(R.string.DefaultSize) + getString(R.string.AccessibilityButtonSelected));
                break;
            case LARGER:
                smallSizeButton.setCompoundDrawables(null, null, null, null);
                midSizeButton.setCompoundDrawables(null, null, img, null);
                largeSizeButton.setCompoundDrawables(null, null, null, null);
                midSizeButton.setContentDescription(getString(R.string.Larger) + getString(R.string.AccessibilityButtonSelected));
                break;
            case LARGEST:
                smallSizeButton.setCompoundDrawables(null, null, null, null);
                midSizeButton.setCompoundDrawables(null, null, null, null);
                largeSizeButton.setCompoundDrawables(null, null, img, null);
                largeSizeButton.setContentDescription(getString(R.string.Largest) + getString(R.string.AccessibilityButtonSelected));
                break;
        }


        updateTitle();
        return rootView;
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        updateTitle();
    }

    @Override
    protected void updateTitle(){
        super.updateTitle();

        // The title is assigned after the base call, so this localized string replaces any title
        // that call sets, and ToolbarActivity then reads it back through getTitle.
        title = getLocalizedString(R.string.SelectTextSize);

    }
}
