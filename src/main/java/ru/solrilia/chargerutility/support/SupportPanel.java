/*
 * Builds a vertical settings card with an upload switch, the installation id, a name field with a
 * save button, a status line and a send-log button. Each control forwards its action to the shared
 * UsageRecorder, and the switch also passes the new value to the caller's consumer. While the
 * panel is attached to a window, the status line is refreshed from recorder.status() once a second
 * on the main looper, and detaching stops that loop. The stateSnapshot supplier is read only at
 * send time.
 */
package ru.solrilia.chargerutility.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.Supplier;

import ru.solrilia.chargerutility.ui.GlassFonts;
import ru.solrilia.chargerutility.ui.GlassUi;

/** Settings panel for diagnostics upload, the optional support name and sending the app log. */
public final class SupportPanel extends LinearLayout {
    /**
     * refresh reposts itself every 1000 ms on the main-thread handler, so setText runs on the UI
     * thread, and it can replace any message the send button put in status within a second.
     */
    private final UsageRecorder recorder; private final TextView status; private final Handler handler=new Handler(Looper.getMainLooper()); private final Runnable refresh=new Runnable(){public void run(){status.setText(recorder.status()); handler.postDelayed(this,1_000);}};
    public SupportPanel(Context c, UsageRecorder recorder, Supplier<String> stateSnapshot, Consumer<Boolean> enabled) {
        // The tags give the panel and its controls fixed string identifiers; padding is 16 dp on
        // every side.
        super(c); this.recorder=recorder; setTag("support_settings"); setOrientation(VERTICAL); int pad=GlassUi.dp(c,16); setPadding(pad,pad,pad,pad); setBackground(GlassUi.card(c));
        TextView title=GlassUi.text(c,"Диагностика и история зарядки",17,GlassUi.INK); title.setTypeface(GlassFonts.bold(title.getContext())); addView(title);
        TextView body=GlassUi.text(c,"На сервер Voltmark отправляются ID и MAC зарядника, параметры сеансов, изменения настроек и журнал приложения. Это помогает разбирать проблемы. Имя клиента необязательно; пароли доступа скрываются.",13,GlassUi.SECONDARY); body.setPadding(0,GlassUi.dp(c,10),0,GlassUi.dp(c,12)); addView(body);
        // setChecked runs before the listener is attached, so the initial value triggers no
        // callback; on a change the recorder is updated first, then the external consumer.
        Switch sw=new Switch(c); GlassUi.switchStyle(sw); sw.setTag("support_enabled"); sw.setText("Автоматическая отправка"); sw.setTextSize(14); sw.setTextColor(GlassUi.INK); sw.setChecked(UsageRecorder.enabled(c)); sw.setOnCheckedChangeListener((b,v)->{recorder.enabled(v); enabled.accept(v);}); addView(sw,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Made selectable so the installation id can be copied out of the panel.
        TextView id=GlassUi.text(c,"ID установки: "+recorder.installationId(),11,GlassUi.SECONDARY); id.setTextIsSelectable(true); id.setPadding(0,GlassUi.dp(c,12),0,GlassUi.dp(c,6)); addView(id);
        // Prefilled with the saved name; single-line input keeps the value on one line.
        EditText name=new EditText(c); name.setTag("support_customer_name"); name.setTextColor(GlassUi.INK); name.setHintTextColor(GlassUi.SECONDARY); name.setTextSize(15); name.setSingleLine(true); name.setHint("Имя для поддержки (необязательно)"); name.setText(recorder.customerName()); name.setBackground(GlassUi.input(c)); name.setPadding(GlassUi.dp(c,12),GlassUi.dp(c,14),GlassUi.dp(c,12),GlassUi.dp(c,14)); LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); lp.bottomMargin=GlassUi.dp(c,12); addView(name,lp);
        // The name is stored only when this button is pressed, so edits left in the field without
        // pressing are not saved; the toast is shown once the recorder call returns.
        Button save=GlassUi.button(c,"Сохранить имя",false); save.setTag("support_save_name"); save.setOnClickListener(v->{recorder.customerName(name.getText().toString()); Toast.makeText(c,"Имя сохранено",Toast.LENGTH_SHORT).show();}); addView(save,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Starts with the recorder's current status, which the refresh loop then overwrites while
        // attached.
        status=GlassUi.text(c,recorder.status(),12,GlassUi.SECONDARY); status.setTag("support_upload_status"); status.setPadding(0,GlassUi.dp(c,12),0,GlassUi.dp(c,10)); addView(status);
        // The state snapshot is fetched only when clicked. The button stays disabled until the recorder's
        // callback reports a result, which keeps duplicate sends from being queued.
        Button send=GlassUi.button(c,"Отправить журнал приложения",true); send.setTag("support_send_log"); send.setOnClickListener(v->{send.setEnabled(false); status.setText("Подготавливаем журнал…"); recorder.sendApplicationLog(stateSnapshot.get(), msg->{send.setEnabled(true); status.setText(msg); Toast.makeText(c,msg,Toast.LENGTH_LONG).show();});}); addView(send,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Informational text only; none of the limits it describes are applied in this class.
        TextView note=GlassUi.text(c,"Без интернета журнал сохраняется на телефоне и отправится при восстановлении связи. Очередь до 32 МБ: при заполнении старые неотправленные записи заменяются новыми. При выключенной автоматической отправке кнопка отправляет сохранённый журнал один раз.",12,GlassUi.SECONDARY); note.setPadding(0,GlassUi.dp(c,10),0,0); addView(note);
    }
    /**
     * Posting instead of calling run directly delays the first refresh to the next loop pass, and
     * removeCallbacks before super.onDetachedFromWindow cancels the pending refresh so only one
     * refresh chain exists per attachment.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow(); handler.post(refresh);} @Override protected void onDetachedFromWindow(){handler.removeCallbacks(refresh); super.onDetachedFromWindow();}
}
