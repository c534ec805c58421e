package com.renreria.mate
