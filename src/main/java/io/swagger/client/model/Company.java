package io.swagger.client.model;

public class Company {}
