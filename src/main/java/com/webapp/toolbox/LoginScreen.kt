/*
 * The login form keeps email, password and password visibility in remembered state holders. Each
 * holder goes both to a shared field, which displays it, and to a handler object built over it,
 * and email and password also go to the submit action with the view model. vm.loading decides the
 * button's click and label. EmailField and PasswordField never write the holders: they render
 * value.value and report edits and toggles through callbacks, so the caller owns the state and
 * decides what changes it.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.ui.ToolboxPurple

/**
 * 登录页。成功后回到进入登录前的标签页；失败原因由 vm.error 提示。
 */
@Composable
internal fun LoginScreen(vm: ToolboxViewModel) {
    // remember runs each initializer only on first composition, so the same holder survives
    // recompositions and the handlers below write into the object the fields read.
    val email = remember { LoginEmailInitializer() }
    val password = remember { LoginPasswordInitializer() }
    val visible = remember { LoginVisibleInitializer() }
    // Collection pauses while the lifecycle is below STARTED; reading loading.value here
    // recomposes the button whenever a request starts or ends.
    val loading = vm.loading.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("登录", fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 40.dp))
        Text("登录后可签到、获取积分并使用更多插件", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The handler gets the same holder the field displays; since the field never writes it,
        // what the handler does decides what the user sees.
        EmailField(email, LoginEmailChanged(email))
        // visible is read by the field for masking and the trailing icon, and changed only through
        // the toggle handler built over the same holder.
        PasswordField("密码", password, LoginPasswordChanged(password), visible, LoginVisibilityToggle(visible))
        Button(
            // While a request runs, taps do nothing and the label shows a spinner.
            onClick = if (loading.value) LoginEmptyAction else LoginSubmitAction(vm, email, password),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ToolboxPurple),
        ) {
            // Invoked directly: passed as the content value, such a class fails at run time (no Function3 bridge).
            LoginButtonLabel(loading).invoke(this)
        }
        // Unlike submit, the register link stays active while a request runs.
        TextButton(onClick = LoginRegisterAction(vm), modifier = Modifier.fillMaxWidth()) {
            Text("还没有账号？立即注册")
        }
    }
}

/** Email field; shared by the login and register screens. */
@Composable
internal fun EmailField(value: MutableState<String>, onValueChange: (String) -> Unit) {
    // singleLine plus the Email keyboard type; the leading icon has no content description because
    // the label already names the field.
    OutlinedTextField(
        value = value.value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("邮箱") },
        leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        shape = RoundedCornerShape(14.dp),
    )
}

/** Password field with a show/hide toggle; shared by the login and register screens. */
@Composable
internal fun PasswordField(
    label: String,
    value: MutableState<String>,
    onValueChange: (String) -> Unit,
    visible: MutableState<Boolean>,
    onToggle: () -> Unit,
) {
    // Masking depends only on visible.value: PasswordVisualTransformation when false, none when
    // true; the label comes from the caller.
    OutlinedTextField(
        value = value.value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = onToggle) {
                // The icon shows the action a tap will take, so VisibilityOff appears while the
                // text is shown.
                Icon(
                    if (visible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible.value) "隐藏密码" else "显示密码",
                )
            }
        },
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(14.dp),
    )
}
