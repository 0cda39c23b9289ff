/*
 * Builds a list of the user's accounts on services that can compose, shows each row as "service:
 * account name" and returns the tapped account's service with RESULT_OK. The accounts and labels
 * lists are filled in the same loop, so a row's position indexes both.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.ConfigProvider;
import flipboard.util.ComposeUtil;

/** Lists the user's accounts on services that can compose; the chosen one's service id and saved targets go back. */
public class ChooseAccountActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.compose_select_an_account);
        List<Account> accounts = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (ConfigService service : ConfigProvider.getConfig().services) {
            Account account = flipboardManager.getUser().getAccount(service.id);
            // A service is listed only when the user has an account on it and it can compose.
            // Services are visited in config order, which sets the row order.
            if (account != null && service.canCompose) {
                accounts.add(account);
                labels.add(service.getName() + ": " + account.getName());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Account account = accounts.get(position);
            Intent result = new Intent().putExtra("flipboard.extra.selectedAccount", account.getService());
            // Share targets go along only when the account has saved ones; otherwise the result
            // carries the service alone.
            if (account.meta.selectedShareTargets != null) {
                ComposeUtil.putShareTargets(result, account.meta.selectedShareTargets);
            }
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(list);
    }
}
