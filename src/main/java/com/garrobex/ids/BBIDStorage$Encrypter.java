package com.garrobex.ids;
