package com.example.pezekatrack.data.model

/**
 * A penalty on a loan. Loan only holds the list; no part of the app reads a penalty's fields.
 */
class Penalty
