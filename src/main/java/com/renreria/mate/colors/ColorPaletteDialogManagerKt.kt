package com.renreria.mate.colors
