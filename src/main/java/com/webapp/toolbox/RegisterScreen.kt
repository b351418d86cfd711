package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.ui.ToolboxPurple

/**
 * 注册页。成功后与登录一样回到进入前的标签页；失败原因由 vm.error 提示。
 */
@Composable
internal fun RegisterScreen(vm: ToolboxViewModel) {
    val email = remember { RegisterScreenEmailStateFactory() }
    val password = remember { RegisterScreenPasswordStateFactory() }
    val confirm = remember { RegisterScreenConfirmStateFactory() }
    val passwordVisible = remember { RegisterScreenVisibleStateFactory() }
    val confirmVisible = remember { RegisterScreenVisibleStateFactory() }
    val loading = vm.loading.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("注册", fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 40.dp))
        Text("使用邮箱注册新账号", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        EmailField(email, RegisterScreenEmailChange(email))
        PasswordField("密码", password, RegisterScreenPasswordChange(password), passwordVisible, RegisterScreenPasswordVisibilityToggle(passwordVisible))
        PasswordField("确认密码", confirm, RegisterScreenConfirmChange(confirm), confirmVisible, RegisterScreenConfirmVisibilityToggle(confirmVisible))
        Button(
            onClick = RegisterScreenSubmit(vm, email, password),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ToolboxPurple),
        ) { RegisterScreenButtonContent(loading).invoke(this) }
        TextButton(onClick = RegisterScreenShowLogin(vm), modifier = Modifier.fillMaxWidth()) {
            Text("已有账号？返回登录")
        }
    }
}
