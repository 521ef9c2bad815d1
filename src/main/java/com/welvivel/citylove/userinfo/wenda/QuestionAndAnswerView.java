/*
 * Shows one question with up to seven lettered answer rows and reports which row the user taps.
 * Construction inflates a fixed layout, keeps the question view and the seven answer views, hides
 * every answer row and wires each one to this view's click handler. setWendaEntity stores the
 * entity and fills the views: answers are prefixed A, B, C and so on by index, and only as many
 * rows as there are answers become visible. A tap maps the row's id back to an index and passes
 * the question and the unprefixed answer to the listener set by setListener.
 */
package com.welvivel.citylove.userinfo.wenda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.wenda.entity.WendaEntity;

public class QuestionAndAnswerView extends LinearLayout implements
        View.OnClickListener
{

    /**
     * Callback for a chosen answer; it receives the entity's question and the raw answer string,
     * without the letter prefix shown on screen.
     */
    public interface WendaListener
    {

        public void onAnswer(String question, String answer);
    }

    /**
     * Kept because initView reads it to get the inflater, so each constructor must assign it
     * before calling initView.
     */
    private Context context;

    private TextView questionTv;

    private TextView firstAnswerTv;

    private TextView secondAnswerTv;

    private TextView threeAnswerTv;

    private TextView fourAnswerTv;

    private TextView fiveAnswerTv;

    private TextView sixAnswerTv;

    private TextView seveenAnswerTv;

    private WendaListener listener;

    /**
     * Entity last passed to setWendaEntity; onClick reads its question and answers at tap time, so
     * it has to match what setViewData drew.
     */
    private WendaEntity wendaEntity;

    public QuestionAndAnswerView(Context context)
    {
        super(context);
        this.context = context;
        initView();
    }

    public QuestionAndAnswerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public QuestionAndAnswerView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public QuestionAndAnswerView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    public void setListener(WendaListener listener)
    {
        this.listener = listener;
    }

    /**
     * Replaces the shown data at once; a null entity, or one with a null question or answer list,
     * is still stored but leaves the views as they were.
     */
    public void setWendaEntity(WendaEntity wendaEntity)
    {
        this.wendaEntity = wendaEntity;
        setViewData();
    }

    /**
     * Inflates wenda_layout with no parent and adds it as this layout's child, so all seven answer
     * rows start hidden until setViewData shows some.
     */
    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wenda_layout, null);
        questionTv = (TextView) view.findViewById(R.id.wendaQuestionTv);
        firstAnswerTv = (TextView) view.findViewById(R.id.wendaFirstAnswerTv);
        firstAnswerTv.setOnClickListener(this);
        firstAnswerTv.setVisibility(View.GONE);
        secondAnswerTv = (TextView) view.findViewById(R.id.wendaSecondAnswerTv);
        secondAnswerTv.setOnClickListener(this);
        secondAnswerTv.setVisibility(View.GONE);
        threeAnswerTv = (TextView) view.findViewById(R.id.wendaThreeAnswerTv);
        threeAnswerTv.setOnClickListener(this);
        threeAnswerTv.setVisibility(View.GONE);
        fourAnswerTv = (TextView) view.findViewById(R.id.wendaFourAnswerTv);
        fourAnswerTv.setOnClickListener(this);
        fourAnswerTv.setVisibility(View.GONE);
        fiveAnswerTv = (TextView) view.findViewById(R.id.wendaFiveAnswerTv);
        fiveAnswerTv.setOnClickListener(this);
        fiveAnswerTv.setVisibility(View.GONE);
        sixAnswerTv = (TextView) view.findViewById(R.id.wendaSixAnswerTv);
        sixAnswerTv.setOnClickListener(this);
        sixAnswerTv.setVisibility(View.GONE);
        seveenAnswerTv = (TextView) view.findViewById(R.id.wendaSeveenAnswerTv);
        seveenAnswerTv.setOnClickListener(this);
        seveenAnswerTv.setVisibility(View.GONE);

        addView(view);
    }

    /**
     * Each answer row's id maps to a fixed index, from get(0) for the first row up to get(6) for
     * the seventh. setViewData makes a row visible only when its index is below the answer count,
     * so a row it shows has an answer at that index. Nothing is sent while no listener is set.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.wendaFirstAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(0));
            }
            break;
        case R.id.wendaSecondAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(1));
            }
            break;
        case R.id.wendaThreeAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(2));
            }
            break;
        case R.id.wendaFourAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(3));
            }
            break;
        case R.id.wendaFiveAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(4));
            }
            break;
        case R.id.wendaSixAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(5));
            }
            break;
        case R.id.wendaSeveenAnswerTv:
            if (listener != null)
            {
                listener.onAnswer(wendaEntity.getQuestion(), wendaEntity
                        .getAnswers().get(6));
            }
            break;
        default:
            break;
        }

    }

    private void setViewData()
    {
        if (wendaEntity == null || wendaEntity.getQuestion() == null
                || wendaEntity.getAnswers() == null)
        {
            return;
        }
        questionTv.setText(wendaEntity.getQuestion());
        questionTv.setVisibility(View.VISIBLE);
        // Answer i is labelled with (char) (i + 65), which is ASCII 'A' for i = 0, 'B' for i = 1,
        // up to 'G' for i = 6; for example a second answer "Yes" shows as "B Yes". Answers past
        // index 6 have no row and are skipped.
        for (int i = 0; i < wendaEntity.getAnswers().size(); i++)
        {
            if (i == 0)
            {
                firstAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
            else if (i == 1)
            {
                secondAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
            else if (i == 2)
            {
                threeAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
            else if (i == 3)
            {
                fourAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
            else if (i == 4)
            {
                fiveAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
            else if (i == 5)
            {
                sixAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
            else if (i == 6)
            {
                seveenAnswerTv.setText((char) (i + 65) + " "
                        + wendaEntity.getAnswers().get(i));
            }
        }
        // All rows are hidden first so that rows shown for an earlier, longer answer list do not
        // stay on screen; going from five answers to two leaves only rows one and two visible.
        initVisibleState();
        // The switch shows the first N rows for N from 1 to 7; with zero answers or more than
        // seven no case matches and every row stays hidden.
        switch (wendaEntity.getAnswers().size())
        {
        case 1:
            firstAnswerTv.setVisibility(View.VISIBLE);
            break;

        case 2:
            firstAnswerTv.setVisibility(View.VISIBLE);
            secondAnswerTv.setVisibility(View.VISIBLE);
            break;
        case 3:
            firstAnswerTv.setVisibility(View.VISIBLE);
            secondAnswerTv.setVisibility(View.VISIBLE);
            threeAnswerTv.setVisibility(View.VISIBLE);
            break;
        case 4:
            firstAnswerTv.setVisibility(View.VISIBLE);
            secondAnswerTv.setVisibility(View.VISIBLE);
            threeAnswerTv.setVisibility(View.VISIBLE);
            fourAnswerTv.setVisibility(View.VISIBLE);
            break;
        case 5:
            firstAnswerTv.setVisibility(View.VISIBLE);
            secondAnswerTv.setVisibility(View.VISIBLE);
            threeAnswerTv.setVisibility(View.VISIBLE);
            fourAnswerTv.setVisibility(View.VISIBLE);
            fiveAnswerTv.setVisibility(View.VISIBLE);
            break;
        case 6:
            firstAnswerTv.setVisibility(View.VISIBLE);
            secondAnswerTv.setVisibility(View.VISIBLE);
            threeAnswerTv.setVisibility(View.VISIBLE);
            fourAnswerTv.setVisibility(View.VISIBLE);
            fiveAnswerTv.setVisibility(View.VISIBLE);
            sixAnswerTv.setVisibility(View.VISIBLE);
            break;
        case 7:
            firstAnswerTv.setVisibility(View.VISIBLE);
            secondAnswerTv.setVisibility(View.VISIBLE);
            threeAnswerTv.setVisibility(View.VISIBLE);
            fourAnswerTv.setVisibility(View.VISIBLE);
            fiveAnswerTv.setVisibility(View.VISIBLE);
            sixAnswerTv.setVisibility(View.VISIBLE);
            seveenAnswerTv.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Hides all seven rows; the null check is made on the first row only because initView assigns
     * all seven together.
     */
    private void initVisibleState()
    {
        if (firstAnswerTv != null)
        {
            firstAnswerTv.setVisibility(View.GONE);
            secondAnswerTv.setVisibility(View.GONE);
            threeAnswerTv.setVisibility(View.GONE);
            fourAnswerTv.setVisibility(View.GONE);
            fiveAnswerTv.setVisibility(View.GONE);
            sixAnswerTv.setVisibility(View.GONE);
            seveenAnswerTv.setVisibility(View.GONE);
        }
    }
}
