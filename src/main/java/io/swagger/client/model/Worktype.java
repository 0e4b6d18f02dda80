package io.swagger.client.model;

public class Worktype {}
