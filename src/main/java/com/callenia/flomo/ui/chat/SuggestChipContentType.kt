package com.callenia.flomo.ui.chat
