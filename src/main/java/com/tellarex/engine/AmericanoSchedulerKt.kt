package com.tellarex.engine
