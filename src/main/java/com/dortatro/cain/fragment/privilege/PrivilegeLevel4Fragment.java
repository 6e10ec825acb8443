/*
 * Shows a fragment whose whole view is the fragment_privilege_4 layout, with nothing else added.
 */
package com.dortatro.cain.fragment.privilege;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatro.cain.R;

public class PrivilegeLevel4Fragment extends Fragment {
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent and kept in the public rootView field. The
        // returned view is what the fragment manager places into the container.
        rootView = inflater.inflate(R.layout.fragment_privilege_4,null);
        return rootView;

    }

}
