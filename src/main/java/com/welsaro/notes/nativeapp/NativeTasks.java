/*
 * Lists tasks from the /tasks endpoint, shows them on a Monday-first month calendar, and edits,
 * creates, toggles or deletes single tasks through the same endpoint. show fetches the rows, then
 * render rebuilds the whole body from rows plus the view state in calendar, day, month and limit.
 * Each click either changes that state and calls render again, or sends a request whose result
 * callback calls show to fetch fresh rows. Dates travel as ISO yyyy-MM-dd strings compared as
 * text, "today" is always computed in the Asia/Shanghai zone, and every write carries the task's
 * version.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeTasks {
    /**
     * rows holds the last /tasks response and is replaced only in show's callback; day is the
     * selected date string, month the calendar page (both start at today), and limit caps how many
     * tasks render draws.
     */
    private final MainActivity app; private JSONArray rows = new JSONArray(); private boolean calendar; private String day = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).toString(); private int limit = 100; private java.time.YearMonth month = java.time.YearMonth.from(java.time.LocalDate.parse(day));
    NativeTasks(MainActivity app) { this.app = app; }
    /**
     * The shell is drawn before the fetch so the screen switches at once; the result is cast to
     * JSONArray, so any other response type would throw inside the callback.
     */
    void show(boolean calendarMode) { calendar = calendarMode; app.note = null; app.shell(calendarMode?"日历":"任务", app::home); app.task(()->app.api.request("/tasks","GET",null),result->{rows=(JSONArray)result;render();}); }
    private void render() {
        app.shell(calendar?"日历":"任务", app::home); app.primaryNavigation("工作台"); app.body.addView(app.text("让计划有着落 · 提醒按北京时间发送",14,0xFF586F65));
        app.body.addView(app.button(calendar?"查看全部任务":"切换到日历",false,()->{calendar=!calendar;render();}));
        if (calendar) renderMonth();
        app.body.addView(app.button("添加任务",true,()->edit(null))); app.body.addView(app.button("刷新",false,()->show(calendar)));
        java.util.ArrayList<JSONObject> items=new java.util.ArrayList<>();
        // In calendar mode only tasks whose dueDate text equals the selected day are kept; the
        // list mode keeps every non-null row.
        for(int i=0;i<rows.length();i++){ JSONObject item=rows.optJSONObject(i); if(item!=null&&(!calendar||day.equals(item.optString("dueDate")))) items.add(item); }
        // Open tasks sort before completed ones because false compares below true; ties order by
        // dueDate text, with "9999" for a missing key so undated tasks fall after real ISO dates.
        items.sort((a,b)->{ int m=Boolean.compare(a.optBoolean("completed"),b.optBoolean("completed")); return m==0?a.optString("dueDate","9999").compareTo(b.optString("dueDate","9999")):m; });
        // Counts only the not-completed tasks of the selected day for the heading.
        if(calendar){ long open = items.stream().filter(v -> !v.optBoolean("completed")).count(); app.body.addView(app.text(day+" · "+open+" 项待完成",19,0xFF183E32)); }
        if(items.isEmpty()) app.body.addView(app.text(calendar?"这一天还没有任务":"这里还没有任务，写下接下来要做的事。",16,0xFF586F65));
        int shown=0;
        // shown is incremented before the test, so exactly limit tasks are drawn; with limit 100
        // and 150 matching tasks, 100 appear and the button below is added.
        for(JSONObject item:items){ if(++shown>limit) break; app.body.addView(app.text((item.optBoolean("completed")?"已完成 · ":"待完成 · ")+item.optString("title"),18,0xFF183E32)); app.body.addView(app.text((item.isNull("dueDate")?"未设置截止日期":item.optString("dueDate")+" "+item.optString("dueTime","09:00"))+" · "+(item.optBoolean("remind")?"已开启私聊提醒":"不提醒"),13,0xFF586F65));
            app.body.addView(app.button(item.optBoolean("completed")?"标记未完成":"完成任务",false,()->toggle(item))); app.body.addView(app.button("修改任务",false,()->edit(item)));
            // The note button needs noteId to be both non-null and non-empty.
            if(!item.isNull("noteId")&&!item.optString("noteId").isEmpty()) app.body.addView(app.button("打开关联笔记",false,()->app.openNote(item.optString("noteId"))));
        }
        // Each press widens the cap by 100; limit is never reset, so later renders and mode
        // switches keep the larger cap.
        if(items.size()>limit) app.body.addView(app.button("显示更多",false,()->{limit+=100;render();}));
    }
    // Monday of the week that contains the first day of the month.
    static java.time.LocalDate firstCalendarCell(java.time.YearMonth month) { java.time.LocalDate first=month.atDay(1); return first.minusDays(first.getDayOfWeek().getValue()-1); }
    private void renderMonth(){
        java.time.LocalDate today=java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai"));
        // Built from all rows, not the filtered list, so every date with an open task gets a dot
        // marker.
        java.util.Set<String> pending=new java.util.HashSet<>(); for(int i=0;i<rows.length();i++){JSONObject item=rows.optJSONObject(i); if(item!=null&&!item.optBoolean("completed")) pending.add(item.optString("dueDate"));}
        LinearLayout calendarPanel=new LinearLayout(app); calendarPanel.setOrientation(LinearLayout.VERTICAL); calendarPanel.setPadding(app.dp(8),app.dp(8),app.dp(8),app.dp(8)); calendarPanel.setBackground(app.bg(0xFFFFFFFF)); app.body.addView(calendarPanel);
        LinearLayout nav=new LinearLayout(app); nav.setGravity(Gravity.CENTER_VERTICAL); calendarPanel.addView(nav);
        // Disabled only on January 1970, matching the lower year bound moveMonth enforces.
        Button previous=app.button("‹",false,()->moveMonth(-1)); previous.setContentDescription("上个月"); previous.setEnabled(month.getYear()>1970||month.getMonthValue()>1); nav.addView(previous,new LinearLayout.LayoutParams(app.dp(48),app.dp(48)));
        TextView label=app.text(month.getYear()+" 年 "+month.getMonthValue()+" 月",17,0xFF183E32); label.setGravity(Gravity.CENTER); nav.addView(label,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // Disabled only on December 2100, the upper bound moveMonth enforces.
        Button next=app.button("›",false,()->moveMonth(1)); next.setContentDescription("下个月"); next.setEnabled(month.getYear()<2100||month.getMonthValue()<12); nav.addView(next,new LinearLayout.LayoutParams(app.dp(48),app.dp(48)));
        LinearLayout weekdays=new LinearLayout(app); calendarPanel.addView(weekdays); for(String value:new String[]{"一","二","三","四","五","六","日"}){TextView cell=app.text(value,13,0xFF586F65);cell.setGravity(Gravity.CENTER);weekdays.addView(cell,new LinearLayout.LayoutParams(0,app.dp(32),1));}
        // A month whose first day is Wednesday has getValue 3, so the grid starts two days earlier
        // on Monday.
        java.time.LocalDate first=firstCalendarCell(month);
        // Six fixed weeks (42 cells) cover the worst case: a 31-day month starting on Sunday needs
        // 6 leading cells plus 31, or 37.
        for(int week=0;week<6;week++){
            LinearLayout line=new LinearLayout(app); line.setBaselineAligned(false); calendarPanel.addView(line);
            for(int weekday=0;weekday<7;weekday++){
                java.time.LocalDate date=first.plusDays(week*7L+weekday); String key=date.toString(); boolean selected=day.equals(key); boolean hasTodo=pending.contains(key);
                // Selecting a spill-over day from a neighbouring month changes day but not month,
                // so the page stays put; cells outside 1970–2100 are disabled.
                Button cell=app.button(date.getDayOfMonth()+(hasTodo?"\n•":""),selected,()->{day=key;render();}); cell.setTextSize(13); cell.setPadding(0,0,0,0); cell.setContentDescription(key+(date.equals(today)?"，今天":"")+(hasTodo?"，有待完成任务":"")); cell.setSelected(selected); cell.setEnabled(date.getYear()>=1970&&date.getYear()<=2100);
                // Days from other months get dimmed text, and unselected cells get a ripple
                // background tinted for today.
                if(!selected&&!java.time.YearMonth.from(date).equals(month)) cell.setTextColor(0xFF66776E); if(!selected) cell.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x22205F4B),NativeLook.shape(app,date.equals(today)?0xFFE0EADB:0xFFFFFFFF,10,date.equals(today)?0xFFE0EADB:0xFFFFFFFF),null));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,app.dp(46),1); params.setMargins(app.dp(1),app.dp(1),app.dp(1),app.dp(1)); line.addView(cell,params);
            }
        }
        // Resets both the selected day and the page, since either alone would leave the grid and
        // the list out of step.
        calendarPanel.addView(app.button("回到今天",false,()->{day=today.toString();month=java.time.YearMonth.from(today);render();}));
    }
    /**
     * Out-of-range months are ignored silently, so state never leaves 1970–2100.
     */
    private void moveMonth(int delta){ java.time.YearMonth next=month.plusMonths(delta); if(next.getYear()<1970||next.getYear()>2100) return; month=next; render(); }
    /**
     * Copies only the editable fields, keeping absent or null note and due values as
     * JSONObject.NULL; a missing version becomes 0 through optLong.
     */
    private JSONObject payload(JSONObject task) throws Exception { return MainActivity.obj("title",task.optString("title"),"noteId",task.isNull("noteId")?JSONObject.NULL:task.optString("noteId"),"dueDate",task.isNull("dueDate")?JSONObject.NULL:task.optString("dueDate"),"dueTime",task.isNull("dueTime")?JSONObject.NULL:task.optString("dueTime"),"completed",task.optBoolean("completed"),"remind",task.optBoolean("remind"),"version",task.optLong("version")); }
    /**
     * The flipped flag goes into the copy, so the cached task stays unchanged until show reloads
     * the rows.
     */
    private void toggle(JSONObject task){ try { JSONObject value=payload(task); value.put("completed",!task.optBoolean("completed")); app.task(()->app.api.request("/tasks/"+task.getString("id"),"PUT",value),result->show(calendar)); } catch(Exception exc){ app.message("无法更新任务"); } }
    private void edit(JSONObject task) {
        // Back goes to render, not show, so cancelling redraws from cached rows without a new
        // request; titles are capped at 200 characters.
        app.shell(task==null?"添加任务":"编辑任务",this::render); EditText title=app.field("任务标题",task==null?"":task.optString("title"),false); title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        // One-element arrays let the picker lambdas replace the chosen values; a new task in
        // calendar mode starts on the selected day, and the time defaults to 09:00.
        String initialDay=task==null?(calendar?day:""):(task.isNull("dueDate")?"":task.optString("dueDate")); String[] selectedDay={initialDay}; String[] selectedTime={task==null||task.isNull("dueTime")?"09:00":task.optString("dueTime")};
        // DatePickerDialog months are zero-based, hence -1 when seeding and +1 when formatting;
        // Locale.ROOT keeps ASCII digits so LocalDate.parse can read the text back.
        Button date=app.button(selectedDay[0].isEmpty()?"设置截止日期":selectedDay[0],false,()->{}); date.setOnClickListener(v->{java.time.LocalDate initial=selectedDay[0].isEmpty()?java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")):java.time.LocalDate.parse(selectedDay[0]); new android.app.DatePickerDialog(app,(picker,year,month,dayOfMonth)->{selectedDay[0]=String.format(java.util.Locale.ROOT,"%04d-%02d-%02d",year,month+1,dayOfMonth);date.setText(selectedDay[0]);},initial.getYear(),initial.getMonthValue()-1,initial.getDayOfMonth()).show();}); app.body.addView(date);
        // The picker runs in 24-hour mode and is seeded by LocalTime.parse of the stored time
        // string.
        Button time=app.button(selectedTime[0]+" · 北京时间",false,()->{}); time.setOnClickListener(v->{java.time.LocalTime initial=java.time.LocalTime.parse(selectedTime[0]); new android.app.TimePickerDialog(app,(picker,hour,minute)->{selectedTime[0]=String.format(java.util.Locale.ROOT,"%02d:%02d",hour,minute);time.setText(selectedTime[0]+" · 北京时间");},initial.getHour(),initial.getMinute(),true).show();}); app.body.addView(time);
        // With the date cleared, save also sends dueTime as null.
        app.body.addView(app.button("清除截止日期",false,()->{selectedDay[0]="";date.setText("设置截止日期");}));
        // New tasks default to reminders on; existing tasks keep their stored flag.
        CheckBox remind=new CheckBox(app); remind.setText("通过已绑定的 Telegram 接收私聊提醒"); remind.setChecked(task==null||task.optBoolean("remind")); remind.setMinHeight(app.dp(48)); app.body.addView(remind); app.body.addView(app.text("提前时间、重复间隔和次数由后台统一配置。未设置日期的任务不会发送提醒。",13,0xFF586F65));
        // labels and ids are parallel lists, and index 0 with an empty id means no link.
        app.body.addView(app.text("关联笔记",13,0xFF586F65)); java.util.ArrayList<String> labels=new java.util.ArrayList<>(), ids=new java.util.ArrayList<>(); labels.add("不关联笔记"); ids.add(""); String linked=task==null||task.isNull("noteId")?"":task.optString("noteId");
        // Notes flagged deleted or purged are left out of the choices.
        for(int i=0;i<app.notes.length();i++){JSONObject item=app.notes.optJSONObject(i); if(item!=null&&!item.optBoolean("deleted")&&!item.optBoolean("purged")){labels.add(item.optString("title","无标题笔记")); ids.add(item.optString("id"));}}
        // A linked note missing from the list is still offered, so saving without touching the
        // spinner keeps the link.
        if(!linked.isEmpty()&&!ids.contains(linked)){labels.add("原关联笔记"); ids.add(linked);}
        // indexOf returns -1 for an unknown id, and Math.max turns that into the no-link entry.
        Spinner link=new Spinner(app); link.setAdapter(new ArrayAdapter<>(app,android.R.layout.simple_spinner_dropdown_item,labels)); link.setSelection(Math.max(0,ids.indexOf(linked))); app.body.addView(link,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,app.dp(52)));
        // A blank trimmed title stops the save; dueTime is sent only with a date, new tasks POST
        // with version 0, and edits PUT to the task's id keeping its completed state.
        app.body.addView(app.button("保存任务",true,()->{if(title.getText().toString().trim().isEmpty()){app.message("请填写任务标题");return;} try { JSONObject value=MainActivity.obj("title",title.getText().toString().trim(),"noteId",ids.get(link.getSelectedItemPosition()).isEmpty()?JSONObject.NULL:ids.get(link.getSelectedItemPosition()),"dueDate",selectedDay[0].isEmpty()?JSONObject.NULL:selectedDay[0],"dueTime",selectedDay[0].isEmpty()?JSONObject.NULL:selectedTime[0],"completed",task!=null&&task.optBoolean("completed"),"remind",remind.isChecked(),"version",task==null?0L:task.optLong("version")); app.task(()->app.api.request(task==null?"/tasks":"/tasks/"+task.getString("id"),task==null?"POST":"PUT",value),result->show(calendar)); } catch(Exception exc){app.message("任务内容无效");} }));
        // Deletion runs only after confirmation and passes the cached version as a query
        // parameter.
        if(task!=null) app.body.addView(app.button("删除任务",false,()->new AlertDialog.Builder(app).setTitle("删除这项任务？").setMessage("此操作不可恢复，关联笔记不会删除。").setPositiveButton("删除",(d,w)->app.task(()->app.api.request("/tasks/"+task.getString("id")+"?version="+task.optLong("version"),"DELETE",null),result->show(calendar))).setNegativeButton("取消",null).show()));
    }
}
