/*
 * Builds the dashboard screen and sends each tapped option to its activity. The view is inflated,
 * then the "type" argument decides whether the face group or the expression group of options is
 * shown. Each option is then wired to start an activity with a fixed set of extras. Face and
 * expression recognition both open CaptureActivity and differ only in the "type" extra, which that
 * activity uses to pick its endpoint.
 */
package com.zalvovik.android.expressionrecognition;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DashboardFragment extends Fragment {

    TextView faceRecog;
    TextView expressionRecog;
    TextView sequenceExpression;
    TextView similarExp;
    TextView liveFaceRecognition;
    TextView faceDataCollection;
    TextView expressionDataCollection;
    RelativeLayout faceLayout;
    RelativeLayout expressionLayout;
    /**
     * Stays null when the fragment has no arguments or no "type" key, and then neither layout's
     * visibility is changed.
     */
    String type = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The container is given only for layout params; attachToRoot is false because the
        // fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        faceRecog = view.findViewById(R.id.face_recog);
        expressionRecog = view.findViewById(R.id.expression_recog);
        sequenceExpression = view.findViewById(R.id.sequence_expression);
        similarExp = view.findViewById(R.id.similar_expression);
        liveFaceRecognition = view.findViewById(R.id.live_face_recognition);
        faceLayout = view.findViewById(R.id.face_layout);
        expressionLayout = view.findViewById(R.id.expression_layout);
        faceDataCollection = view.findViewById(R.id.face_data_collection);
        expressionDataCollection = view.findViewById(R.id.expression_data_collection);
        // getArguments() is null when the fragment was created without a Bundle, so it is checked
        // before reading "type".
        if (getArguments() != null) {
            type = getArguments().getString("type");
        }
        // The null check comes first because contentEquals on a null type would throw. Any value
        // other than "face" or "expression" leaves both layouts as the XML defines them.
        if (type != null && type.contentEquals("face")) {
            faceLayout.setVisibility(View.VISIBLE);
            expressionLayout.setVisibility(View.GONE);
        } else if (type != null && type.contentEquals("expression")) {
            faceLayout.setVisibility(View.GONE);
            expressionLayout.setVisibility(View.VISIBLE);
        }
        faceRecog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CaptureActivity posts to the face URL only when type is exactly "face"; for any
                // other value it posts to the expression URL.
                Intent faceRecogIntent = new Intent(getActivity(), CaptureActivity.class);
                faceRecogIntent.putExtra("type", "face");
                startActivity(faceRecogIntent);
            }
        });

        expressionRecog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same screen as face recognition, but "expression" makes CaptureActivity post to
                // the expression URL.
                Intent expressionRecogIntent = new Intent(getActivity(), CaptureActivity.class);
                expressionRecogIntent.putExtra("type", "expression");
                startActivity(expressionRecogIntent);
            }
        });

        sequenceExpression.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sequenceExpressionIntent = new Intent(getActivity(), SequenceExpressionActivity.class);
                sequenceExpressionIntent.putExtra("clearPreferences", true);
                startActivity(sequenceExpressionIntent);
            }
        });


        similarExp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent similarExpIntent = new Intent(getActivity(), SimilarFaceActivity.class);
                similarExpIntent.putExtra("clearPreferences", true);
                startActivity(similarExpIntent);
            }
        });

        liveFaceRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent liveFaceRecogIntent = new Intent(getActivity(), LiveFaceRecognitionActivity.class);
                liveFaceRecogIntent.putExtra("type", "face");
                startActivity(liveFaceRecogIntent);
            }
        });

        faceDataCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Face and expression data collection share one activity and differ only in the
                // "type" extra; both pass clearPreferences as true.
                Intent dataCollectionIntent = new Intent(getActivity(), DataCollectionActivity.class);
                dataCollectionIntent.putExtra("clearPreferences", true);
                dataCollectionIntent.putExtra("type", "face");
                startActivity(dataCollectionIntent);
            }
        });

        expressionDataCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dataCollectionIntent = new Intent(getActivity(), DataCollectionActivity.class);
                dataCollectionIntent.putExtra("clearPreferences", true);
                dataCollectionIntent.putExtra("type", "expression");
                startActivity(dataCollectionIntent);
            }
        });

        return view;
    }
}
